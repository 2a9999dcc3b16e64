/*
 * Routes each started Intent to a per-widget WidgetQueue, creating the queue the first time a
 * widget id is seen and reusing it afterwards. Each Intent becomes a QueueElement that holds the
 * command looked up by id and the immediate and notify flags, and it is handed to that widget's
 * queue along with any prune overrides. The map of queues persists across starts for the life of
 * the service, so lookup and insertion happen under the map's lock.
 */
package uk.co.galdanor.alertme.dal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.polling.PollingManager;

public class InteractionQueueService extends Service {
	
	/*************************** Constants ***************************/
	
	private static final String TAG = "InteractionQueueService";
	
	/**************************** Fields *****************************/
	
	private PollingManager mPollingManager;
	
	/** Keeps track of the active queues by widget id */
	private HashMap<String, WidgetQueue> mActiveQueues = new HashMap<String, WidgetQueue>();

	
	/*************************** LifeCycle ***************************/

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mPollingManager = AlertMeApplication.getApplication(getApplicationContext()).getPollingManager();
	}

	@Override
	public void onStart(Intent intent, int startId) {
        CommandDescriptor commandDescriptor = intent.getParcelableExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA);
        String widgetId = commandDescriptor.getSenderId();
        WidgetQueue wq;
        // Holding the lock across both the get and the put stops two starts for the same widget
        // from each creating a separate queue.
        synchronized (mActiveQueues) {
            wq = mActiveQueues.get(widgetId);
            if (wq == null) {
                wq = new WidgetQueue(widgetId, this, getApplicationContext());
                mActiveQueues.put(widgetId, wq);
            }
        }
        QueueElement qe = new QueueElement(intent, getApplicationContext(), wq);
        qe.setCommand(mPollingManager.getCommandById(commandDescriptor.getCommandId()));
        // When the extras are absent, the element defaults to not immediate and to notifying.
        qe.setImmediate(intent.getBooleanExtra("immediate", false));
        qe.setShouldNotify(intent.getBooleanExtra("notify", true));
        int[] overridenPrunes = intent.getIntArrayExtra("prunes");
        wq.addToQueue(qe, widgetId, overridenPrunes);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_NOT_STICKY;
	}
}
