/*
 * Plain mutable data types that other code fills and reads directly through package-private
 * fields, one type per kind of record or screen state. None of them has behavior. Every field
 * starts at a default, so a freshly built object can be read before anything is assigned. Every
 * String field starts non-null, most as empty text. Every List field is created empty and declared
 * final, so it is filled in place rather than replaced. Object references such as a nested Post,
 * Ghost or SocialPerson start null. Types nest one another: Detail holds a Post with its Reply
 * list, and ChatState pairs two SocialPerson values with ChatMessage entries.
 */
package com.meldavio.ly;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class Models {

    /**
     * The outer class cannot be instantiated from outside; only the nested types get constructed.
     */
    private Models() {}

    static final class SettingsState {
        String username = "";
        String email = "";
        /**
         * Unlike email, which starts empty, this starts as a fixed non-empty label, so it is never
         * blank until something assigns it.
         */
        String maskedEmail = "未绑定";
        /**
         * Same starting value as CardState.flipSpeed, so both settings begin at 480 until a real
         * value is stored.
         */
        int cardFlipSpeed = 480;
    }

    static final class GhostDetail {
        /**
         * Starts null, while the comments list already exists; code reading a GhostDetail must
         * check ghost before using it.
         */
        Ghost ghost;
        final List<GhostComment> comments = new ArrayList<GhostComment>();
    }

    static final class GhostComment {
        int id;
        int userId;
        String username = "用户";
        String avatar = "";
        String avatarFrame = "";
        String content = "";
        String createdAt = "";
        final List<Media> media = new ArrayList<Media>();
    }

    /**
     * Pages by page number and total count, unlike Feed and Detail, which page by nextCursor.
     */
    static final class GhostPage {
        boolean hasMore;
        int page;
        int total;
        final List<Ghost> items = new ArrayList<Ghost>();
    }

    static final class Ghost {
        int id;
        /**
         * A stored count, kept apart from any comment list loaded into GhostDetail, so the two can
         * differ.
         */
        int commentCount;
        String name = "";
        String level = "";
        String image = "";
        String thumb = "";
        String summary = "";
        String threat = "";
        String rule = "";
        String source = "";
        String uploaderName = "";
        String uploaderAvatar = "";
        String uploaderFrame = "";
        int userId;
        String createdAt = "";
    }

    static final class ProfileEntry {
        /**
         * Both kind and targetType start as "post", so an entry with neither assigned reads as a
         * post.
         */
        String kind = "post";
        int targetId;
        int actorId;
        String targetType = "post";
        String title = "";
        String content = "";
        String createdAt = "";
        String actorName = "";
        String actorAvatar = "";
        String actorFrame = "";
        final List<Media> media = new ArrayList<Media>();
    }

    /**
     * Counters start at zero and the three reward lists start empty.
     */
    static final class TaskState {
        int signinStreak;
        int points;
        int tickets;
        int spirit;
        int activity;
        final List<TaskItem> daily = new ArrayList<TaskItem>();
        final List<ActivityReward> activityRewards = new ArrayList<ActivityReward>();
        final List<NewbieReward> newbieRewards = new ArrayList<NewbieReward>();
    }

    static final class NewbieReward {
        int day;
        int points;
        boolean needsCard;
        /**
         * available and claimed are independent flags, both false at first; neither is derived
         * from day or points.
         */
        boolean available;
        boolean claimed;
    }

    static final class TaskItem {
        String key = "";
        String title = "任务";
        String desc = "";
        String reward = "";
        String action = "";
        /**
         * A fresh item reads as count 0 of max 1 with done false. done is stored on its own and is
         * not computed from count and max.
         */
        int count;
        int max = 1;
        boolean done;
    }

    static final class ActivityReward {
        int milestone;
        String title = "活跃度奖励";
        String reward = "";
        boolean claimed;
        /**
         * claimed and canClaim are stored separately, so both can be false, for example before a
         * milestone is reached.
         */
        boolean canClaim;
    }

    static final class TaskAction {
        String message = "";
        boolean redeemPopup;
        String redeemTitle = "";
        String redeemBody = "";
        String redeemCardName = "";
        String redeemCardImage = "";
        /**
         * Starts as "image", the same media-type default used by ScratchCell, SkinShopPreview,
         * CardItem and CardSkin.
         */
        String redeemCardMediaType = "image";
        String redeemCardCaption = "";
        /**
         * Starts null; holds a TaskState only when one is assigned alongside the action's message.
         */
        TaskState tasks;
    }

    static final class NotificationSnapshot {
        /**
         * Both ids start at zero, below any positive id.
         */
        int latestMessageId;
        int latestNoticeId;
        final List<NotificationEvent> events = new ArrayList<NotificationEvent>();
    }

    static final class NotificationEvent {
        int id;
        String kind = "notice";
        String title = "有一条新消息";
        String body = "";
        String avatar = "";
        String section = "messages";
        int actorId;
    }

    static final class ChatState {
        SocialPerson me;
        SocialPerson other;
        /**
         * Starts true, so a new ChatState allows sending until it is set false; sendHint starts
         * empty.
         */
        boolean canSend = true;
        String sendHint = "";
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();
    }

    static final class ChatMessage {
        int id;
        int senderId;
        int receiverId;
        /**
         * Stored next to senderId and receiverId rather than computed from them.
         */
        boolean mine;
        boolean read;
        String content = "";
        String image = "";
        String video = "";
        String dateLabel = "";
        /**
         * Filled in place, in addition to the single image and video strings above.
         */
        final List<Media> media = new ArrayList<Media>();
    }

    static final class ChatAction {
        String message = "";
        ChatState chat;
    }

    static final class ActivityNotice {
        int id;
        int actorId;
        int postId;
        int sourceId;
        String type = "";
        String actorName = "";
        String avatar = "";
        String avatarFrame = "";
        /**
         * A hex color string. The same value is the starting nicknameColor in SocialPerson,
         * AssetState, User, ChildReply, Reply and Post.
         */
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        String verb = "有一条新动态";
        String body = "";
        String dateLabel = "";
        String url = "";
        String target = "";
        boolean unread;
    }

    static final class SocialState {
        /**
         * Four independent lists. One SocialPerson type serves friends, conversations and search
         * results, so one person can appear in several.
         */
        final List<SocialPerson> friends = new ArrayList<SocialPerson>();
        final List<SocialPerson> conversations = new ArrayList<SocialPerson>();
        final List<SocialPerson> searchResults = new ArrayList<SocialPerson>();
        final List<ActivityNotice> notifications = new ArrayList<ActivityNotice>();
    }

    static final class SocialPerson {
        int id;
        String name = "用户";
        String avatar = "";
        String avatarFrame = "";
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        boolean following;
        boolean followsMe;
        boolean mutual;
        String preview = "";
        String dateLabel = "";
        /**
         * An integer count, unlike the boolean unread in ActivityNotice.
         */
        int unread;
    }

    static final class FriendCard {
        int userCardId;
        int cardId;
        String name = "卡牌";
        String rarity = "C";
        String image = "";
        /**
         * owned, tradable and staked are separate integer counts, each starting at zero.
         */
        int owned;
        int tradable;
        int staked;
    }

    static final class AssetState {
        String section = "";
        String summary = "";
        String nicknameColor = "#F8F8FA";
        String customTitle = "";
        String customTitleStyle = "archive-seal";
        /**
         * Points are whole numbers here, while the bank, deposit, loan, gold and silver amounts
         * below are doubles and can hold fractions.
         */
        int points;
        double bankBalance;
        double bankAvailable;
        double depositTotal;
        double depositDailyRate;
        double loanDue;
        double loanDailyRate;
        int loanLimit;
        boolean loanAllowed;
        String loanMessage = "";
        double goldBalance;
        double silverBalance;
        double goldReserve;
        double silverReserve;
        int depositLimit;
        /**
         * Price defaults: 3000 for a color, 1500 per title unit and 500 for a title style. They
         * apply until assigned.
         */
        int colorPrice = 3000;
        int customTitleUnitPrice = 1500;
        int customTitleStylePrice = 500;
        int marketCards;
        int marketAuctions;
        int marketSold;
        int marketActive;
        final List<AssetItem> items = new ArrayList<AssetItem>();
    }

    static final class AssetItem {
        String type = "";
        String rarity = "";
        String listingType = "";
        String seller = "";
        String status = "";
        String title = "";
        String subtitle = "";
        String value = "";
        String image = "";
        String currency = "";
        String fee = "";
        String endsAt = "";
        /**
         * These three summary prices are doubles, while price, buyoutPrice, currentPrice and
         * minBid below are whole numbers.
         */
        double minimumPrice;
        double maximumPrice;
        double averagePrice;
        int price;
        int quantity;
        int id;
        int cardId;
        int buyoutPrice;
        int currentPrice;
        int listingId;
        int minBid;
        int deals;
        boolean owned;
        boolean active;
    }

    static final class AssetAction {
        String message = "";
        AssetState asset;
    }

    static final class WalletState {
        final List<WalletBalance> balances = new ArrayList<WalletBalance>();
        final List<WalletFriend> friends = new ArrayList<WalletFriend>();
        final List<WalletRecord> records = new ArrayList<WalletRecord>();
        /**
         * Not final, unlike the lists above: the array is replaced whole rather than filled. It
         * starts as an empty JSONArray, so it is non-null until assigned.
         */
        JSONArray goldHistory = new JSONArray();
        JSONArray silverHistory = new JSONArray();
        String inviteCode = "";
        String inviteLink = "";
        String boundInviteCode = "";
        int inviteCount;
        /**
         * Limits and rates start at fixed values: 30 invites, 300 reward, 10 commission, 10 per
         * day, 10000 maximum value, 50000 receive limit and 7 record days.
         */
        int inviteLimit = 30;
        int inviteReward = 300;
        int inviteCommissionRate = 10;
        int sentToday;
        int dailyLimit = 10;
        int maxPointValue = 10000;
        int receiveLimit = 50000;
        int recordDays = 7;
    }

    static final class WalletBalance {
        String code = "points";
        String label = "鬼钱";
        /**
         * The amount is kept as text, starting at "0", with rate and decimals held beside it as
         * numbers.
         */
        String value = "0";
        double rate;
        int decimals;
    }

    static final class WalletFriend {
        int id;
        String name = "好友";
        String avatar = "";
    }

    static final class WalletRecord {
        /**
         * A long id, unlike the int ids elsewhere. The amount is text, and its sign is given by
         * the separate positive flag.
         */
        long id;
        String code = "points";
        String currency = "鬼钱";
        String amount = "0";
        String label = "货币变动";
        String createdAt = "";
        boolean positive;
    }

    static final class WalletAction {
        String message = "";
        WalletState wallet;
    }

    static final class SynthesisState {
        String token = "";
        final List<SynthesisRecipe> recipes = new ArrayList<SynthesisRecipe>();
    }

    static final class SynthesisRecipe {
        String key = "";
        String name = "道具合成";
        /**
         * Starts null; ready is stored, not computed from the ingredients' quantity and owned
         * counts.
         */
        CardItem result;
        boolean ready;
        final List<SynthesisIngredient> ingredients = new ArrayList<SynthesisIngredient>();
    }

    static final class SynthesisIngredient {
        CardItem card;
        /**
         * quantity and owned are separate counts; neither is checked against the other here.
         */
        int quantity;
        int owned;
    }

    static final class ScratchState {
        String token = "";
        int originHits;
        int originLevel;
        /**
         * luck and luckPercent are floats with a cap that starts at 100; ticket costs start at 10
         * for normal and 25 for deluxe.
         */
        float luck;
        float luckPercent;
        float luckCap = 100f;
        int normalCost = 10;
        int deluxeCost = 25;
        double silver;
    }

    static final class ScratchResult {
        String message = "";
        String token = "";
        String ticketType = "normal";
        float luck;
        float luckPercent;
        float luckCap = 100f;
        int originHits;
        int originLevel;
        boolean sPlusHit;
        /**
         * Both flags start false; they are set only by assignment.
         */
        boolean guaranteed;
        double silver;
        final List<ScratchCell> cells = new ArrayList<ScratchCell>();
    }

    static final class ScratchCell {
        String kind = "card";
        String name = "奖励";
        String rarity = "C";
        String image = "";
        String mediaType = "image";
        String type = "ghost";
        int amount;
        int id;
        boolean animated;
    }

    static final class HomeStats {
        int posts;
        int users;
        /**
         * visits is a long, while posts and users are ints.
         */
        long visits;
    }

    static final class Notice {
        int id;
        String title = "";
        String content = "";
        String createdAt = "";
        String avatar = "";
        String username = "";
        String sourceUrl = "";
    }

    static final class User {
        int id;
        String username = "";
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        String avatar = "";
        String avatarFrame = "";
        String background = "";
        /**
         * A long, starting at zero until assigned.
         */
        long mediaVersion;
        String bio = "";
        String profileCode = "";
        String ipProvince = "";
        String createdAt = "";
        int posts;
        int favorites;
        int followers;
        int following;
        int likes;
        int replies;
        int activity;
        /**
         * own and isFollowing start false, so a new User reads as another user who is not
         * followed.
         */
        boolean own;
        boolean isFollowing;
    }

    static final class Feed {
        final List<Post> posts = new ArrayList<Post>();
        boolean hasMore;
        int nextCursor;
    }

    static final class Detail {
        Post post;
        final List<Reply> replies = new ArrayList<Reply>();
        boolean hasMore;
        int nextCursor;
    }

    static final class ReplyThread {
        /**
         * Starts null. Each ChildReply carries parentReplyId and postId, so it can be matched to a
         * parent without this holder.
         */
        Reply parent;
        final List<ChildReply> children = new ArrayList<ChildReply>();
    }

    static final class ChildReply {
        int id;
        int parentReplyId;
        int postId;
        int userId;
        String username = "用户";
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        String avatar = "";
        String avatarFrame = "";
        String content = "";
        String createdAt = "";
        String ipProvince = "";
        final List<Media> media = new ArrayList<Media>();
    }

    static final class Reply {
        int id;
        int userId;
        String username = "用户";
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        String avatar = "";
        String avatarFrame = "";
        String content = "";
        String createdAt = "";
        String ipProvince = "";
        int likes;
        /**
         * A stored count, kept apart from any children loaded into a ReplyThread.
         */
        int childCount;
        boolean liked;
        final List<Media> media = new ArrayList<Media>();
    }

    static final class Post {
        int id;
        int userId;
        String kind = "post";
        String username = "用户";
        String nicknameColor = "#F8F8FA";
        String activeTitle = "";
        String titleStyle = "";
        String avatar = "";
        String avatarFrame = "";
        String title = "";
        String content = "";
        String createdAt = "";
        String ipProvince = "";
        int likes;
        int replies;
        int favorites;
        int views;
        /**
         * Packet fields start at zero or empty text, and the currency starts as "points". The
         * totals and expiry are kept as display text, not numbers.
         */
        int packetId;
        int packetCount;
        int packetRemainingCount;
        boolean packetClaimed;
        String packetCurrencyCode = "points";
        String packetCurrencyLabel = "鬼钱";
        String packetTotalText = "";
        String packetRemainingText = "";
        String packetExpiresAt = "";
        boolean liked;
        boolean favorited;
        boolean mine;
        final List<Media> media = new ArrayList<Media>();
    }

    static final class Media {
        /**
         * Starts as "document" rather than an image type; size is a long.
         */
        String type = "document";
        String url = "";
        String name = "";
        String mime = "";
        String poster = "";
        long size;
    }

    static final class PaymentOrder {
        /**
         * Every payment field is text, including amount.
         */
        String submitUrl = "";
        String postData = "";
        String tradeNo = "";
        String amount = "";
    }

    static final class UpdateInfo {
        /**
         * Three flags and two version codes, all starting false or zero. mandatory is stored and
         * not derived from minimumVersionCode.
         */
        boolean updateAvailable;
        boolean downloadAvailable;
        boolean mandatory;
        int versionCode;
        int minimumVersionCode;
        long sizeBytes;
        String version = "";
        String minimumVersion = "";
        String downloadUrl = "";
        /**
         * The hash is kept as text and starts empty.
         */
        String sha256 = "";
        String releasedAt = "";
        /**
         * Filled in place, one string per entry.
         */
        final List<String> changelog = new ArrayList<String>();
    }

    static final class DecomposeState {
        String token = "";
        int shards;
        /**
         * Created empty and filled in place; shards starts at zero.
         */
        final List<CardItem> cards = new ArrayList<CardItem>();
    }

    static final class DecomposeResult {
        String message = "";
        int shardGain;
        int cardCount;
    }

    static final class ShardShopState {
        String token = "";
        int shards;
        /**
         * Created empty and filled in place, like each option's previews list.
         */
        final List<ShardShopOption> options = new ArrayList<ShardShopOption>();
    }

    static final class ShardShopOption {
        String key = "";
        String label = "";
        String title = "";
        String rarity = "C";
        int cost;
        final List<CardItem> previews = new ArrayList<CardItem>();
    }

    static final class ShardShopResult {
        String message = "";
        int shards;
        /**
         * Starts null and holds a card only when assigned.
         */
        CardItem card;
    }

    static final class SkinShopState {
        String token = "";
        int shards;
        /**
         * Created empty and filled in place, like each pool's previews list.
         */
        final List<SkinShopPool> pools = new ArrayList<SkinShopPool>();
    }

    static final class SkinShopPool {
        String grade = "普通";
        int cost;
        int remaining;
        final List<SkinShopPreview> previews = new ArrayList<SkinShopPreview>();
    }

    static final class SkinShopPreview {
        int id;
        int cardId;
        String name = "未知皮肤";
        String cardName = "未知卡牌";
        String grade = "普通";
        String image = "";
        String mediaType = "image";
        boolean owned;
        boolean animated;
    }

    static final class SkinShopResult {
        String message = "";
        int shards;
        /**
         * Starts null and holds a skin only when assigned.
         */
        SkinShopPreview skin;
    }

    static final class CardItem {
        int id;
        int userCardId;
        String name = "未知卡牌";
        String rarity = "C";
        String image = "";
        String mediaType = "image";
        /**
         * A new CardItem counts as one owned copy: quantity 1 and owned true, unlike most counters
         * here, which start at zero.
         */
        int quantity = 1;
        boolean owned = true;
        String type = "ghost";
        String originalImage = "";
        int skinCount;
        /**
         * Zero until assigned. handQuantity, marketQuantity and maxDecompose below are separate
         * counts, not derived from quantity.
         */
        int equippedSkinId;
        boolean animated;
        int handQuantity;
        int marketQuantity;
        int shardValue;
        boolean canDecompose;
        int maxDecompose;
        final List<CardSkin> skins = new ArrayList<CardSkin>();
    }

    static final class CardSkin {
        int id;
        String name = "";
        String grade = "";
        String image = "";
        String mediaType = "image";
        boolean equipped;
        boolean owned;
        boolean animated;
    }

    static final class CardPool {
        String key = "regular";
        String name = "常规卡池";
        String mode = "regular";
        String target = "";
        String ticketMode = "shared";
        /**
         * Cost and ticket defaults: 70 single, 600 multi, 1 and 9 tickets. They match the defaults
         * in CardState.
         */
        int singleCost = 70;
        int multiCost = 600;
        int singleTicketNeed = 1;
        int multiTicketNeed = 9;
        int tickets;
        int sRemaining;
        int sPlusRemaining;
        int limitedPity;
    }

    static final class CardDraw {
        String token = "";
        String message = "";
        String balanceText = "0";
        String poolKey = "regular";
        /**
         * Counters start at zero; balance is a number and balanceText its text form, and the two
         * are set separately.
         */
        int cost;
        int balance;
        int regularTickets;
        int limitedTickets;
        int sRemaining;
        int sPlusRemaining;
        int limitedPity;
        int usedRegularTickets;
        int usedLimitedTickets;
        final List<CardItem> cards = new ArrayList<CardItem>();
    }

    static final class CardState {
        String token = "";
        String selectedPoolKey = "regular";
        String balanceText = "0";
        int singleCost = 70;
        int multiCost = 600;
        int singleTicketNeed = 1;
        int multiTicketNeed = 9;
        /**
         * A fixed starting value of 3 until assigned; flipSpeed starts at 480, like
         * SettingsState.cardFlipSpeed.
         */
        int limitedTicketGoldCost = 3;
        int flipSpeed = 480;
        int sRemaining;
        int sPlusRemaining;
        int regularTickets;
        int limitedTickets;
        int balance;
        final List<CardPool> pools = new ArrayList<CardPool>();
    }
}
