/*
 * Pulls forum posts out of server-rendered HTML using regular expressions, with no DOM parser.
 * parseFeed finds each article block whose class includes post-card. parseDetail finds the article
 * with id postCard and falls back to the whole page when there is none. Both pass the block to
 * postFromBlock, which fills a Models.Post mainly from data-* attributes on the opening article
 * tag. When those are empty it falls back to class-marked elements inside the block, and it
 * decodes data-images JSON into media entries. attr, value, intAttr, first and text return empty
 * strings or fallbacks rather than null.
 */
package com.meldavio.ly;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses posts out of ordinary forum pages that render `<article class="post-card">`.
 */
final class ForumHtmlCompat {
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	/**
	 * The lookahead requires a class attribute in matching quotes that contains the word
	 * post-card. The body then runs lazily to the first closing </article> tag. DOTALL lets a
	 * block span several lines.
	 */
	private static final Pattern ARTICLE = Pattern.compile(
			"<article\\b(?=[^>]*\\bclass\\s*=\\s*([\"'])[^\"']*\\bpost-card\\b[^\"']*\\1)[^>]*>[\\s\\S]*?</article>",
			FLAGS
	);
	private static final Pattern ARTICLE_TAG = Pattern.compile("<article\\b[^>]*>", FLAGS);

	private ForumHtmlCompat() {
	}

	static Models.Feed parseFeed(String html) {
		Models.Feed feed = new Models.Feed();
		if (html == null || html.length() == 0) return feed;
		Matcher matcher = ARTICLE.matcher(html);
		while (matcher.find()) {
			Models.Post post = postFromBlock(matcher.group(), 0);
			// fallbackId is 0 here, so a block without a positive data-post-id is dropped.
			if (post.id > 0) feed.posts.add(post);
		}
		return feed;
	}

	static Models.Post parseDetail(String html, int fallbackId) {
		String source = html == null ? "" : html;
		String main = source;
		Matcher matcher = ARTICLE_TAG.matcher(source);
		while (matcher.find()) {
			if ("postCard".equals(attr(matcher.group(), "id"))) {
				int end = indexOfIgnoreCase(source, "</article>", matcher.end());
				// Slice from the tag through the next closing tag. If there is no closing tag,
				// only the opening tag is kept, so its attributes can still be read.
				main = end >= 0 ? source.substring(matcher.start(), end + "</article>".length()) : matcher.group();
				break;
			}
		}
		// If no article has id postCard, main is still the whole page. postFromBlock then reads
		// the first article tag anywhere in it, and fallbackId applies only when that tag lacks
		// data-post-id.
		Models.Post post = postFromBlock(main, fallbackId);
		// The title and content fallbacks search the whole page, not just the sliced article.
		if (post.title.length() == 0) {
			post.title = text(first(source, "<h1[^>]*class=([\"'])[^\"']*post-title[^\"']*\\1[^>]*>(.*?)</h1>", 2));
		}
		if (post.content.length() == 0) {
			post.content = text(first(source, "<div[^>]*class=([\"'])[^\"']*post-content[^\"']*\\1[^>]*>(.*?)</div>", 2));
		}
		return post;
	}

	private static Models.Post postFromBlock(String html, int fallbackId) {
		Models.Post post = new Models.Post();
		// Attributes are read only from this opening tag. The liked/favorited checks and the
		// fallbacks below search the whole block.
		String article = first(html, "<article\\b[^>]*>", 0);
		post.id = intAttr(article, "data-post-id", fallbackId);
		post.userId = intAttr(article, "data-user-id", 0);
		// Fallback chain: data-username, then data-post-username, then "用户".
		post.username = value(article, "data-username", value(article, "data-post-username", "用户"));
		post.title = value(article, "data-title", "");
		post.content = value(article, "data-content", "");
		post.avatar = NativeViews.absoluteUrl(value(article, "data-avatar", ""));
		post.avatarFrame = NativeViews.absoluteUrl(value(article, "data-avatar-frame", ""));
		// The relative time string is preferred over the raw data-created-at value.
		post.createdAt = value(article, "data-created-at-relative", value(article, "data-created-at", ""));
		post.ipProvince = value(article, "data-ip-province", "");
		post.views = intAttr(article, "data-view-count", 0);
		post.replies = intAttr(article, "data-reply-count", 0);
		post.likes = intAttr(article, "data-like-count", 0);
		post.favorites = intAttr(article, "data-favorite-count", 0);
		post.liked = containsClass(html, "like-btn", "liked");
		post.favorited = containsClass(html, "favorite-btn", "favorited");

		if (post.createdAt.length() == 0) {
			String timeTag = first(html, "<time\\b[^>]*class=([\"'])[^\"']*post-time[^\"']*\\1[^>]*>", 0);
			// A time tag classed post-time gives its title attribute first, and its stripped inner
			// text otherwise.
			post.createdAt = value(timeTag, "title", text(first(html, "<time\\b[^>]*class=([\"'])[^\"']*post-time[^\"']*\\1[^>]*>(.*?)</time>", 2)));
		}
		if (post.avatar.length() == 0) {
			post.avatar = NativeViews.absoluteUrl(value(first(html, "<img\\b[^>]*class=([\"'])[^\"']*(?:post-avatar|user-avatar)[^\"']*\\1[^>]*>", 0), "src", ""));
		}
		if (post.avatarFrame.length() == 0) {
			post.avatarFrame = NativeViews.absoluteUrl(value(first(html, "<img\\b[^>]*class=([\"'])[^\"']*frame-img[^\"']*\\1[^>]*>", 0), "src", ""));
		}
		if (post.ipProvince.length() == 0) {
			// The captured text runs up to the next "</". For example, "IP：上海" becomes "上海" once
			// both colon forms are removed.
			post.ipProvince = text(first(html, "class=([\"'])[^\"']*(?:post-ip-province|post-ip-text)[^\"']*\\1[^>]*>(.*?)</", 2))
					.replace("IP：", "")
					.replace("IP:", "")
					.trim();
		}

		// A missing data-images attribute becomes "[]", which adds no media.
		addMedia(post, value(article, "data-images", "[]"));
		return post;
	}

	private static void addMedia(Models.Post post, String raw) {
		if (raw == null || raw.trim().length() == 0) return;
		try {
			// A malformed array throws here, before anything is added; the catch leaves post.media
			// untouched.
			JSONArray array = new JSONArray(raw);
			for (int index = 0; index < array.length(); index++) {
				Object value = array.opt(index);
				String url = "";
				String type = "";
				String name = "";
				String mime = "";
				String poster = "";
				long size = 0;
				if (value instanceof JSONObject) {
					JSONObject item = (JSONObject) value;
					// An object entry takes url first, then path.
					url = item.optString("url", item.optString("path", ""));
					type = item.optString("type", "");
					name = item.optString("name", "");
					mime = item.optString("mime", "");
					poster = item.optString("poster", "");
					size = item.optLong("size", 0);
				} else if (value != null) {
					// A non-object entry, such as a plain string, is used directly as the URL.
					url = String.valueOf(value);
				}
				url = NativeViews.absoluteUrl(url == null ? "" : url.trim());
				// Entries whose absolute URL comes out empty are skipped.
				if (url.length() == 0) continue;
				Models.Media media = new Models.Media();
				media.url = url;
				media.type = mediaType(type, mime, url);
				media.name = name == null || name.length() == 0 ? fileName(url) : name;
				media.mime = mime == null ? "" : mime;
				media.poster = NativeViews.absoluteUrl(poster == null ? "" : poster);
				media.size = Math.max(0, size);
				post.media.add(media);
			}
		} catch (Exception ignored) {
		}
	}

	private static String mediaType(String requested, String mime, String url) {
		String type = requested == null ? "" : requested.toLowerCase(Locale.US);
		// Precedence runs: an explicit known type, then the MIME prefix, then the file extension,
		// then "document". Example: type "", mime "", url "a/b.MP4?t=1" lowercases and splits to
		// "a/b.mp4", which gives "video".
		if ("image".equals(type) || "video".equals(type) || "audio".equals(type) || "document".equals(type)) return type;
		String safeMime = mime == null ? "" : mime.toLowerCase(Locale.US);
		if (safeMime.startsWith("image/")) return "image";
		if (safeMime.startsWith("video/")) return "video";
		if (safeMime.startsWith("audio/")) return "audio";
		String plain = url.toLowerCase(Locale.US).split("[?#]", 2)[0];
		if (plain.matches(".*\\.(?:jpg|jpeg|png|gif|webp|bmp|avif)$")) return "image";
		if (plain.matches(".*\\.(?:mp4|webm|mov|m4v)$")) return "video";
		if (plain.matches(".*\\.(?:mp3|wav|ogg|m4a|aac|flac)$")) return "audio";
		return "document";
	}

	private static String fileName(String url) {
		// "/files/report.pdf#p2" gives "report.pdf". "/dir/" leaves an empty name, which becomes
		// "附件".
		String plain = url.split("[?#]", 2)[0];
		int slash = plain.lastIndexOf('/');
		if (slash >= 0) plain = plain.substring(slash + 1);
		return plain.length() == 0 ? "附件" : plain;
	}

	private static boolean containsClass(String html, String className, String state) {
		Matcher matcher = Pattern.compile("class\\s*=\\s*([\"'])([^\"']*)\\1", FLAGS).matcher(html == null ? "" : html);
		while (matcher.find()) {
			// Padding with spaces makes matches whole-token. "btn like-btn liked" matches like-btn
			// with liked; "like-btn-liked" does not. Both tokens must sit in the same class
			// attribute.
			String classes = " " + matcher.group(2).replaceAll("\\s+", " ") + " ";
			if (classes.contains(" " + className + " ") && classes.contains(" " + state + " ")) return true;
		}
		return false;
	}

	private static int intAttr(String tag, String name, int fallback) {
		try {
			// Thousands separators are removed, so "1,234" gives 1234. A value such as "1.2k"
			// fails parsing and returns the fallback.
			String value = attr(tag, name).replace(",", "").trim();
			return value.length() == 0 ? fallback : Integer.parseInt(value);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static String value(String tag, String name, String fallback) {
		String value = attr(tag, name);
		return value.length() == 0 ? fallback : value;
	}

	private static String attr(String tag, String name) {
		if (tag == null || tag.length() == 0) return "";
		// The name must start the tag text or follow whitespace, so "title" does not match inside
		// "data-title". The value needs matching quotes and is HTML-decoded, then trimmed.
		Matcher matcher = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*([\"'])(.*?)\\1", FLAGS).matcher(tag);
		return matcher.find() ? ApiClient.htmlDecode(matcher.group(2)).trim() : "";
	}

	private static String text(String html) {
		return ApiClient.stripHtml(html == null ? "" : html).trim();
	}

	private static String first(String source, String regex, int group) {
		Matcher matcher = Pattern.compile(regex, FLAGS).matcher(source == null ? "" : source);
		// Returns "" when there is no match.
		return matcher.find() ? matcher.group(group) : "";
	}

	private static int indexOfIgnoreCase(String source, String needle, int start) {
		String lower = source.toLowerCase(Locale.US);
		String find = needle.toLowerCase(Locale.US);
		// A negative start is clamped to 0.
		return lower.indexOf(find, Math.max(0, start));
	}
}
