/*
 * Works like an IntentService that can handle up to five Intents at once. Each start submits its
 * Intent to a fixed pool of five threads, where the subclass's onHandleIntent runs at background
 * priority. The main thread and the workers share the set of outstanding start ids. When the last
 * id is removed, a message is posted that stops the service fifteen seconds later, and any new
 * start in the meantime removes that message. onDestroy interrupts whatever work is still running.
 */
package uk.co.galdanor.alertme.dal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.polling.PollingManager;

abstract class MultiIntentService extends Service {

    private static final long SHUTDOWN_DELAY = 15000L;

    private static final int MAX_THREADS = 5;

    private Set<Integer> commands = new HashSet<Integer>();

    private ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);

    private PollingManager pollingManager;

    private ShutdownHandler shutdownHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        shutdownHandler = new ShutdownHandler(this);
        pollingManager = AlertMeApplication.getApplication(getApplicationContext()).getPollingManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (commands) {
            // Removing the pending shutdown and recording the id under the same lock the workers
            // use to test for emptiness means a worker cannot find the set empty and schedule a
            // stop between these two steps.
            shutdownHandler.removeMessages(0);
            commands.add(startId);
        }
        executorService.submit(new ServiceRunnable(intent, startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executorService.shutdownNow();
    }

    protected WidgetCommand getCommand(Intent intent) {
        CommandDescriptor commandDescriptor = intent.getParcelableExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA);
        return pollingManager.getCommandById(commandDescriptor.getCommandId());
    }

    protected abstract void onHandleIntent(Intent intent);

    private static class ShutdownHandler extends Handler {

        /**
         * The weak reference keeps a delayed message from holding a destroyed service alive; if
         * the service has been collected, the message does nothing.
         */
        private WeakReference<MultiIntentService> serviceRef;

        public ShutdownHandler(MultiIntentService service) {
            this.serviceRef = new WeakReference<MultiIntentService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MultiIntentService service = serviceRef.get();
            if (service != null) {
                service.stopSelf();
            }
        }
    }

    private class ServiceRunnable implements Runnable {
        Intent intent;
        int id;

        public ServiceRunnable(Intent intent, int id) {
            this.intent = intent;
            this.id = id;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                onHandleIntent(intent);
            } finally {
                synchronized (commands) {
                    commands.remove(id);
                    // Stop the service after a delay once no commands are left
                    if (commands.isEmpty()) {
                        shutdownHandler.sendEmptyMessageDelayed(0, SHUTDOWN_DELAY);
                    }
                }
            }
        }
    }



}
