/*
 * Application that creates the repository lazily and supplies WorkManager's configuration.
 */
package feed.reader.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.data.AppRepository;

/** WorkManager starts on demand through Configuration.Provider. */
public class MyApplication extends Application implements Configuration.Provider {

    private AppRepository repository;

    /**
     * synchronized so the UI and worker threads cannot create two repositories, and with them two
     * databases, at once.
     */
    public synchronized AppRepository getRepository() {
        if (repository == null) repository = new AppRepository(this);
        return repository;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings. WorkManager asks for them the first time it is used.
        return new Configuration.Builder().build();
    }
}
