/*
 * Runs one widget's queue of QueueElement jobs, one at a time, on a single-thread scheduled
 * executor. A QueueManagerThread does the work, and addToQueue starts a new one whenever none is
 * alive and unfinished. The manager peeks the head element, runs it, waits on its Future, then
 * removes it, so the head is the element in flight. Progress goes out as
 * ACTION_QUEUE_STATE_CHANGED broadcasts and as a notification keyed by the widget id's hash.
 * mQueue's monitor guards the list and the manager's finished flag, and a two-minute Timer stops a
 * run that has not ended.
 */
package uk.co.galdanor.alertme.dal.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.ui.WidgetFactory;

public class WidgetQueue {
    
    /**
     * Action of the broadcast that broadcastStateUpdate sends to this package only.
     */
    public static final String ACTION_QUEUE_STATE_CHANGED = AlertMeApplication.PACKAGE + ".ACTION_QUEUE_STATE_CHANGED";
    /** Extra used to inform widget id to receivers of ACTION_QUEUE_STATE_CHANGED */
    public static final String WIDGET_ID_EXTRA = "widgetId";
    /** Extra used to inform request id to receivers of ACTION_QUEUE_STATE_CHANGED */
    public static final String REQUEST_ID_EXTRA = "requestId";
    /** Extra used to inform state to receivers of ACTION_QUEUE_STATE_CHANGED */
    public static final String STATE_EXTRA = "state";
    /** Extra used to inform result bundle to receivers of ACTION_QUEUE_STATE_CHANGED */
    public static final String RESULT_EXTRA = "result";
    public static final String IMMEDIATE_EXTRA = "immediate";
    public static final String NOTIFY_EXTRA = "notify";
    
    private static final String TAG = "WidgetQueue";
    
    /**
     * Values carried in STATE_EXTRA; STATE_TIMEOUT is sent by the timeout timer task, not by the
     * run loop.
     */
    public final static int STATE_RUNNING = 0;
    public final static int STATE_SUCCESS = 1;
    public final static int STATE_ERROR   = 2;
    public final static int STATE_TIMEOUT = 3;
    /**
     * 120 * 1000 = 120000 ms, so the countdown started by broadcastStart fires two minutes after a
     * run is first reported as running.
     */
    private final static int TIMEOUT = 120 * 1000;

    /**
     * Every access is synchronized on this list; elements stay here while executing and are
     * removed only by the manager thread.
     */
    private final LinkedList<QueueElement> mQueue = new LinkedList<QueueElement>();
    private final String widgetId;
    private final String widgetName;
    
    /**
     * Replaced under mQueue's lock; setRunning(true) dereferences it, so a thread must already
     * have been created.
     */
    private QueueManagerThread mManagerThread;
    /**
     * One worker thread, so queued elements never run concurrently.
     */
    private ScheduledExecutorService mExeService = Executors.newSingleThreadScheduledExecutor();
    private final Context mContext;
    private InteractionQueueService service;
    
    /**
     * Guarded by this object's monitor; while false, non-immediate elements are delayed before
     * running.
     */
    private boolean running = false;
    /**
     * Created up front so run() can cancel it even when no countdown was started.
     */
    private Timer mTimeoutTimer = new Timer();
    public WidgetQueue(String widgetId, InteractionQueueService service, Context context) {
        this.widgetId = widgetId;
        this.service = service;
        mContext = context;
        // Looked up once; used as the text of the saving and error notifications.
        WidgetFactory widgetFactory = AlertMeApplication.getApplication(context).getWidgetFactory();
        widgetName = widgetFactory.getWidgetName(widgetId);
    }
    
    /**
     * Makes a fresh Timer each time because a cancelled java.util.Timer cannot schedule again; on
     * expiry it stops the manager, broadcasts STATE_TIMEOUT and clears running.
     */
    void startTimeoutCountdown() {
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mManagerThread.stopOnTimeout();
                broadcastStateUpdate(STATE_TIMEOUT);
                setRunning(false);
            }
        }, TIMEOUT);
    }
    
    void broadcastStateUpdate(int state) {
        // State-only form: request id 0 and no result extra.
        broadcastStateUpdate(state, null, 0);
    }

    void broadcastStateUpdate(int state, Bundle result, int requestId) {
        Intent intent = new Intent();
        intent.putExtra(WIDGET_ID_EXTRA, widgetId);
        intent.putExtra(REQUEST_ID_EXTRA, requestId);
        intent.putExtra(STATE_EXTRA, state);
        // Receivers must allow RESULT_EXTRA to be absent.
        if (result != null) {
            intent.putExtra(RESULT_EXTRA, result);
        }
        intent.setPackage(AlertMeApplication.PACKAGE);
        intent.setAction(ACTION_QUEUE_STATE_CHANGED);
        mContext.sendBroadcast(intent);
    }
    /**
     * With pruneRequests, every queued element matching a listed id is pruned. Without it, a
     * non-immediate element supersedes earlier elements with its own request id. Immediate
     * elements never prune. A manager thread is started if none is alive and taking work.
     */
    public void addToQueue(QueueElement qe, String widgetId, int[] pruneRequests) {
        // Holding mQueue's lock throughout means an element added after the manager drained the
        // queue, but before it set finished, is picked up by the restart at the end of run().
        synchronized (mQueue) {
            if (pruneRequests != null) {
                for (int requestId : pruneRequests) {
                    // Example: pruneRequests {3, 5} affects every queued element with request id 3
                    // or 5, whatever qe's own id.
                    pruneRequestsWithId(requestId);
                }
            }else if (!qe.isImmediate()) {
                // Two quick non-immediate requests with id 7 leave only the second to run; an
                // already started one is cancelled.
                pruneRequestsWithId(qe.getRequestId());
            }
            mQueue.add(qe);
            // A thread that is alive but finished is past its last queue check and would never see
            // the new element.
            if (mManagerThread == null || !mManagerThread.isAlive() || mManagerThread.finished) {
                mManagerThread = new QueueManagerThread(widgetId);
                mManagerThread.start();
            }
        }
    }
    /**
     * Caller must hold mQueue's lock. cancel(true) interrupts a running element; the manager's
     * get() then throws, and the element is removed.
     */
    private void pruneRequestsWithId(int requestId) {
        for (QueueElement qe : mQueue) {
            if (qe.getRequestId() == requestId) {
                synchronized (qe) {
                    // elements not yet executing are marked pruned; executing ones are cancelled
                    if (qe.getState() != QueueElement.EXECUTING && qe.getState() != QueueElement.PENDING) {
                        qe.setState(QueueElement.PRUNED);  
                    }else {
                        qe.setState(QueueElement.CANCELLED);
                        if (qe.getFuture() != null && !qe.getFuture().isCancelled()) {
                            qe.getFuture().cancel(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Caller must hold mQueue's lock. Only the head is examined, so a pruned element behind a live
     * one waits until it reaches the head.
     */
    private void cleanUpPruned() {
        // drops pruned, cancelled or stopped elements from the head of the queue
        while (!mQueue.isEmpty()) {
            if (mQueue.peek().getState() == QueueElement.PRUNED 
                || mQueue.peek().getState() == QueueElement.CANCELLED
                || mQueue.peek().getState() == QueueElement.COMPLETE) {
                QueueElement el = mQueue.poll();
                service.stopSelf(el.getStartId());
            }
            else 
                break;
        } 
    }
    public synchronized void setRunning(boolean running){
        setRunning(running, true);
    }
    /**
     * Only a false-to-true change with shouldNotify calls broadcastStart; e.g. setRunning(true,
     * false) then setRunning(true) sends nothing, since running is already true.
     */
    public synchronized void setRunning(boolean running, boolean shouldNotify){
        if (!this.running && running && shouldNotify) {
            mManagerThread.broadcastStart();
        }
        this.running = running;
    }
    public synchronized boolean isRunning(){
        return this.running;
    }
    /**
     * Processes the queue head by head until it drains, an element errors, or the timeout clears
     * active.
     */
    private class QueueManagerThread extends Thread {
        private static final long EXECUTE_DELAY = 1000;
        private QueueElement queueElement;
        /**
         * Makes the first broadcastStart of this thread alone send STATE_RUNNING and start the
         * countdown; later calls only repost the notification.
         */
        private volatile boolean started = false;
        private boolean active = true;
        /**
         * Read and written only under mQueue's lock.
         */
        private boolean finished = false;
        
        public QueueManagerThread(String widgetId) {
            setName("QueueManager[" + widgetId + "]");
        }
        /**
         * Clearing active makes the run loop return once the pending get() comes back. The current
         * element is marked CANCELLED and cancelled without interrupting it.
         */
        public synchronized void stopOnTimeout() {
            active  = false;
            if(queueElement != null) {
                queueElement.setState(QueueElement.CANCELLED);
                queueElement.getFuture().cancel(false);
            }
        }
        public void broadcastStart() {
            synchronized (this) {
                if (! started) {
                    started = true;
                    broadcastStateUpdate(STATE_RUNNING);
                    startTimeoutCountdown();
                }
            }
            Context appContext = service.getApplicationContext();
            NotificationManager nm = ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE));
            CharSequence tickerTxt = appContext.getString(R.string.notification_saving_changes);
            Notification notification = new Notification(R.drawable.notification_house, tickerTxt, System.currentTimeMillis());
            
            CharSequence contentTitle = tickerTxt;
            Intent notificationIntent = new Intent(appContext, WidgetsHostActivity.class);
            notificationIntent.putExtra(WidgetsHostActivity.OPEN_TAB_EXTRA, widgetId);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);            
            // widgetId.hashCode() is both the request code and the notification id, giving each
            // widget one slot that later posts replace and updateNotification replaces or cancels.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, widgetId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(appContext, contentTitle, widgetName, contentIntent);
            // Ongoing and no-clear keep it up until updateNotification changes it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            nm.notify(widgetId.hashCode(), notification);
        }
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // state, result and requestId end up holding the last handled element's values for the
            // final broadcast; shouldNotify ORs every element's flag, so one request to notify
            // anywhere in the run is enough.
            int state = STATE_RUNNING;
            Bundle result = null;
            int requestId = 0;
            boolean shouldNotify = false;
            boolean drained = false;
            outer:
                while (active) {
                    QueueElement qe;
                    synchronized (mQueue) {
                        cleanUpPruned();
                        if (mQueue.isEmpty()) {
                            state = STATE_SUCCESS;
                            drained = true;
                            break outer;
                        }
                        // Peek, not poll: the element stays at the head while running so check()
                        // skips it and pruning can cancel it.
                        qe = mQueue.peek();
                    }
                    synchronized (this) {
                        queueElement = qe;
                    }
                    requestId = qe.getRequestId();
                    shouldNotify |= qe.isShouldNotify();
                    // mark the element as executing
                    qe.setState(QueueElement.PENDING);
                    
                    Future<Bundle> future;
                    if (!isRunning()) {
                        // Before the run is marked running, a non-immediate element waits
                        // EXECUTE_DELAY (1000 ms) and an immediate one 0 ms; once running,
                        // elements are submitted at once.
                        future = mExeService.schedule(qe, qe.isImmediate() ? 0 : EXECUTE_DELAY, TimeUnit.MILLISECONDS);
                    }else {
                        future = mExeService.submit(qe);
                    }
                    qe.setFuture(future);
                    try {
                        // A cancelled future throws here. Unless the queue timed out, the catch
                        // below swallows it, the element is removed, and the loop moves on.
                        result = future.get();
                        // The timer task has already broadcast STATE_TIMEOUT, so this path skips
                        // the final broadcast.
                        if (!this.active) {
                            setRunning(false);
                            mTimeoutTimer.cancel();
                            return;
                        }
                        // A null result leaves state unchanged and the element is just removed.
                        if (result != null) {
                            service.stopSelf(qe.getStartId());
                            boolean error = result.getBoolean(DALConstants.PARAM_ERROR, false);
                            state = error ? STATE_ERROR : STATE_SUCCESS;
                            if (error) {
                                // Skips the removal below, so this element and any after it stay
                                // queued when the thread ends.
                                break;
                            }
                        }
                    } catch (ExecutionException e) {
                        service.stopSelf(qe.getStartId());
                        // COMPLETE lets the next cleanUpPruned drop it.
                        qe.setState(QueueElement.COMPLETE);
                        state = STATE_ERROR;
                        result = null;
                        break;
                    } catch (Throwable e) {
                        if (!this.active) {
                            setRunning(false);
                            mTimeoutTimer.cancel();
                            // On timeout this cancels the notification, because updateNotification
                            // cancels for every state except STATE_ERROR.
                            if (shouldNotify)
                                updateNotification(STATE_TIMEOUT);
                            return;
                        }
                    }
                    synchronized (mQueue) {
                        mQueue.remove(qe);
                    }
                }
            // If the queue was empty on the first pass, this reports STATE_SUCCESS with request id
            // 0 and no result.
            broadcastStateUpdate(state, result, requestId);
            setRunning(false);
            mTimeoutTimer.cancel();
            if (shouldNotify)
                updateNotification(state);
            synchronized (mQueue) {
                finished = true;
                // Elements added after the drain check saw this thread alive and unfinished, so no
                // thread was started for them; start one here.
                if (drained && !mQueue.isEmpty()) {
                    mManagerThread = new QueueManagerThread(widgetId);
                    mManagerThread.start();
                }
            }
        }
        /**
         * STATE_ERROR replaces the ongoing notification with a dismissible one that auto-cancels
         * when tapped; every other state removes it.
         */
        private void updateNotification(int state) {
            Context appContext = service.getApplicationContext();
            NotificationManager nm = ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE));
            if (state == STATE_ERROR) {
                CharSequence tickerTxt = appContext.getString(R.string.notification_problem_saving);
                String notificationMessage = widgetName;
                Notification notification = new Notification(R.drawable.notification_house, tickerTxt, System.currentTimeMillis());
                CharSequence contentTitle = tickerTxt;
                Intent notificationIntent = new Intent(appContext, WidgetsHostActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra(WidgetsHostActivity.OPEN_TAB_EXTRA, widgetId);            
                PendingIntent contentIntent = PendingIntent.getActivity(appContext, widgetId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(appContext, contentTitle, notificationMessage, contentIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                nm.notify(widgetId.hashCode(), notification);
            } else {
                nm.cancel(widgetId.hashCode());
            }
        }
    }
    /**
     * Example: queue [7 running, 7 waiting] gives true, [7 running] gives false; CANCELLED
     * elements still count.
     */
    public boolean check(int requestId) {
        int i = 0;
        synchronized (mQueue) {
            // skips the head element, which is the one currently executing
            for (QueueElement qe : mQueue) {
                if (i++ > 0 && qe.getRequestId() == requestId && qe.getState() != QueueElement.PRUNED) {
                    return true;
                }
            }
        }
        return false;
    }
}
