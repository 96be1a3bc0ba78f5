/*
 * Runs each scheduled notification job on one background thread, calling NotificationCenter.poll
 * with display enabled, and reports completion to JobScheduler.
 */
package com.meldavio.ly;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationJobService extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public boolean onStartJob(final JobParameters params) {
        worker.execute(new Runnable() {
            @Override public void run() {
                boolean completed = NotificationCenter.poll(getApplicationContext(), true);
                // A false poll result asks the scheduler to retry the job.
                jobFinished(params, !completed);
            }
        });
        return true;
    }

    /**
     * Returning true asks for a reschedule when the system stops the job early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    @Override public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
