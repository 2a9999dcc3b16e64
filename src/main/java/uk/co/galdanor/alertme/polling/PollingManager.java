package uk.co.galdanor.alertme.polling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.service.CommandDescriptor;
import uk.co.galdanor.alertme.dal.service.CommandExecutorService;
import uk.co.galdanor.alertme.dal.service.InteractionQueueService;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

/**
 * <p>Class responsible of scheduling repeating commands. It starts and stops
 * the related services at the appropriate times. It also handles the creation
 * of commands.</p>
 */
public class PollingManager {
	
    // ConcurrentHashMap construction values
    private static final int DEFAULT_MAP_INITIAL_CAPACITY = 16;
    private static final float DEFAULT_MAP_LOAD_FACTOR = 0.75f;
    private static final int DEFAULT_MAP_CONCURRENCY_LEVEL = 2;

    private static final int PENDING_WIDGETS_MAP_INITIAL_CAPACITY = 11;

    /** Class extra name for command arguments */
    public static final String ARGUMENTS_EXTRA = AlertMeApplication.PACKAGE + ".ARGUMENTS_EXTRA";
    public static final String COMMAND_DESCRIPTOR_EXTRA = AlertMeApplication.PACKAGE + ".COMMAND_DESCRIPTOR_EXTRA";

    public static final String PRUNES_OVERRIDE = "prunes";

    /** Handler used to message the scheduler */
    private SchedulerHandler handler;

    /** Payloads holding the repeating commands and their intervals */
    private HashMap<String, CommandHolder> scheduledIntents;

    /** Commands factory */
    private CommandFactory commandFactory;

    /** The context used by this instance */
    private Context context;

    /**
     * Map keeping track of widgets' properties expected to 
     * receive a refresh / update
     * - for example, when clicking on an interactive item of a widget, 
     *   several properties can be impacted
     * - this can also be used when we know that a particular group of properties 
     *   will be refreshed (through a command for example)
     * <br /><br />
     * The map structure is as follows:
     * <ul>
     * <li>First key: The widget ID</li>
     * <li>First Value: A concurrent / thread safe map containing the widget's 
     * properties expected to be refreshed / updated
     * <ul>
     *     <li>Key: the property name</li>
     *     <li>Value: <ul>
     *         <li>Position 0: timestamp of the starting point
     *         <li>Position 1: timestamp of the ending point
     *     </ul>
     * </ul>
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLongArray>> pendingProperties;


    static {
        // Static, so it is shared by every PollingManager and survives clear().
        pendingProperties = new ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLongArray>>(
                PENDING_WIDGETS_MAP_INITIAL_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, DEFAULT_MAP_CONCURRENCY_LEVEL);
    }

    /**
     * <p>Internal class used to hold the service start intents and interval
     * association.</p>
     */
    private static class CommandHolder {
        /** Interval in milliseconds */
        private long interval;

        /** Launching intent of the command */
        private Intent intent;

        /**
         * <p>Create a new holder object</p>
         * 
         * @param   interval    the interval to use between calls
         * @param   intent      the launching intent
         */
        public CommandHolder(long interval, Intent intent){
            this.interval = interval;
            this.intent = intent;
        }
    }

    /**
     * <p>Handler class used on the scheduling thread.</p>
     */
    private static final class SchedulerHandler extends Handler {

        /** Reference to the scheduler to avoid memory leaks */
        private WeakReference<PollingManager> managerRef;

        /**
         * <p>Create a new handler.</p>
         * 
         * @param   manager     the scheduler handling commands and instances
         */
        public SchedulerHandler(PollingManager manager){
            // The no-argument Handler constructor binds to the calling thread's Looper, so the
            // manager must be built on a thread that has one.
            super();
            // Delayed messages keep this handler in the message queue, and the weak reference
            // keeps them from also keeping the manager and its context alive.
            managerRef = new WeakReference<PollingManager>(manager);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            // retrieve the message token
            String commandId = (String)msg.obj;

            // retrieve the scheduler if available
            PollingManager manager = managerRef.get();
            // Once the manager is collected, no new message is posted, so the repeat chain ends.
            if(manager != null){
                // get the corresponding command context
                CommandHolder holder = manager.scheduledIntents.get(commandId);

                // start the service if available
                if(holder != null){
                    // A missing holder means the command was unregistered or cleared, and the
                    // chain stops here without starting the service.
                    Intent intent = holder.intent;

                    // The same Intent object is started on every tick, and the next tick is then
                    // posted with the stored interval. The chain continues only while the id stays
                    // in scheduledIntents.
                    manager.context.startService(intent);

                    // trigger another schedule
                    sendMessageDelayed(obtainMessage(commandId.hashCode(), commandId), holder.interval);
                }
            }
        }
    }

    /**
     * <p>Create a new instance.</p>
     */
    public PollingManager(Context context){

        // Keyed by command id, not sender, so only one schedule per command class can be held.
        this.scheduledIntents = new HashMap<String, CommandHolder>();
        this.commandFactory = new CommandFactory();
        this.context = context;
        // Must come after the fields above, since queued messages read scheduledIntents and
        // context through the handler.
        handler = new SchedulerHandler(this);
    }


    /**
     * <p>Clear the scheduler by removing all commands.</p>
     */
    public void clear(){
        // Only schedules are dropped. Messages already queued are still delivered but find no
        // holder, so nothing starts, and pendingProperties is not touched.
        scheduledIntents.clear();
    }
    
    /**
     * Synchronized because CommandFactory keeps its maps in plain HashMaps.
     */
    public synchronized WidgetCommand getCommandById(String commandId) {
        return commandFactory.getCommandById(commandId);
    }

    /**
     * <p>Create / retrieve the command based on its class and return its identifier.</p>
     * 
     * @param   commandClass    the command class
     * @return  the identifier of the found or created command
     */
    public synchronized String getCommandId(Class<? extends WidgetCommand> commandClass){
        return commandFactory.getCommandId(commandClass);
    }

    /**
     * <p>Does not register anything and always returns an empty identifier.</p>
     * 
     * @param   widget  the concerned widget
     * @param   commandClass    the command class
     * @param   intervalMillis  the execution interval in milliseconds
     * @param   requestId   the request identifier
     * @param   wake    unused
     * @param   arguments   unused
     * @return      an empty string
     */
    public synchronized String registerRepeatingCommand(
                AlertMeWidget widget,
                Class<? extends WidgetCommand> commandClass,
                long intervalMillis,
                int requestId,
                boolean wake,
                Bundle arguments){
        // Widget-based registration is inert, so no message is posted and no holder is stored.
        return "";
    }
        
    /**
     * <p>Register a command that needs to be regularly executed
     * by the scheduler.</p>
     * <p>Note: if a <code>Bundle</code> is provided, the same bundle is used
     * every time. Also, the command has to be able to deal with that Bundle's
     * content as the scheduler doesn't perform a deep clone</p>
     * 
     * @param   senderId  the concerned sender
     * @param   commandClass    the command class
     * @param   intervalMillis  the execution interval in milliseconds
     * @param   requestId   the request identifier
     * @param   wake    unused
     * @param   arguments   optional arguments passed along the intent's extras
     * @return      the command's identifier
     */
    public synchronized String registerRepeatingCommand(
                String senderId,
                Class<? extends WidgetCommand> commandClass,
                long intervalMillis,
                int requestId,
                boolean wake,
                Bundle arguments){
        
        // The id depends only on the class, so registering the same class for another sender
        // replaces the earlier holder, with its interval and intent.
        String commandId = commandFactory.getCommandId(commandClass);
        Intent intent = new Intent(context, CommandExecutorService.class);
        intent.putExtra(ARGUMENTS_EXTRA, arguments);
        // The descriptor is fixed at registration, so every repeat reports the same sender and
        // request id.
        intent.putExtra(COMMAND_DESCRIPTOR_EXTRA, new CommandDescriptor(senderId, commandId, requestId));
        // keep track of this command's start intent
        scheduledIntents.put(commandId, new CommandHolder(intervalMillis, intent));
        handler.removeMessages(commandId.hashCode());

        // trigger the first message to the handler
        handler.sendMessageDelayed(handler.obtainMessage(commandId.hashCode(), commandId), intervalMillis);

        // The first run happens only after one interval, not immediately.
        return commandId;
    }
    
    /**
     * <p>Unregister the repeating command previously schedule regularly.</p>
     * 
     * @param   senderId      the sender of that command
     * @param   commandClass    the command to unregister
     */
    public synchronized void unregisterRepeatingCommand(String senderId, Class<? extends WidgetCommand> commandClass){
        // This can create the command instance if the class was never used before.
        unregisterRepeatingCommand(senderId, getCommandId(commandClass));
    }

    /**
     * <p>Unregister the repeating command previously schedule regularly.</p>
     * 
     * @param   widget      the widget throwing that command
     * @param   commandId   the command to unregister
     */
    public synchronized void unregisterRepeatingCommand(AlertMeWidget widget, String commandId){
        // widget must be non-null.
        unregisterRepeatingCommand(widget.getId(), commandId);
    }

    /**
     * <p>Unregister the repeating command previously schedule regularly.</p>
     * 
     * @param   senderId     the sender id mapped to the command
     * @param   commandId   the command to unregister
     */
    private synchronized void unregisterRepeatingCommand(String senderId, String commandId){
        // senderId is not used. Removal is by command id alone, so it ends the schedule for
        // whichever sender registered that class last.
        scheduledIntents.remove(commandId);
    }

    /**
     * <p>Run a non-interactive command.</p>
     * 
     * @param   sender     the sender of this request. Can be a widget for ex.
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   arguments       the arguments to be passed to the targeted service
     */
    public synchronized String executeCommand(
            AlertMeWidget sender,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments) {
        
        // sender must be non-null. Goes to CommandExecutorService with no prunes.
        return runCommand(sender.getId(), commandClass, requestId, arguments, false, null);
    }
    
    public synchronized String StopexecuteCommand(
            AlertMeWidget sender,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments) {
        
        // Builds the same intent as executeCommand but passes it to stopService.
        return StoprunCommand(sender.getId(), commandClass, requestId, arguments, false, null);
    }

    /**
     * <p>Run a non-interactive command.</p>
     * 
     * @param   senderId     the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   arguments       the arguments to be passed to the targeted service
     */
    public synchronized String executeCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments) {
        
        return runCommand(senderId, commandClass, requestId, arguments, false, null);
    }
    
    /**
     * <p>Run a interactive command requested by a widget.</p>
     * 
     * @param   widget      the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   arguments       the arguments to be passed to the targeted service
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    public synchronized String executeInteractiveCommand(
            AlertMeWidget widget,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments,
            int[] prunes) {
        
        return runCommand(widget.getId(), commandClass, requestId, arguments, true, prunes);
    }
    
    /**
     * <p>Run a interactive command requested by a widget.</p>
     * 
     * @param   widget      the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   immediate   whether the command must be put in the first position of the
     *          queue
     * @param   arguments       the arguments to be passed to the service
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    public synchronized String executeInteractiveCommand(
            AlertMeWidget widget,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            boolean immediate,
            Bundle arguments,
            int[] prunes) {
        
        return runCommand(widget.getId(), commandClass, requestId, immediate, true, arguments, true, prunes);
    }

    /**
     * <p>Run a interactive command.</p>
     * 
     * @param   senderId     the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   immediate   whether the command must be put in the first position of the
     *          queue
     * @param   shouldNotify    whether the caller should be notified or not
     * @param   arguments       the arguments to be passed to the service
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    public synchronized String executeInteractiveCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            boolean immediate,
            boolean shouldNotify,
            Bundle arguments,
            int[] prunes) {
        
        return runCommand(senderId, commandClass, requestId, immediate, shouldNotify, arguments, true, prunes);
    }

    /**
     * <p>Register a command and run it.</p>
     * <p>Note that this method is shared between interactive and executor services.</p>
     * 
     * @param   senderId     the sender of this request. Can be a widget for ex.
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   arguments       the arguments to be passed to the targetted service
     * @param   interactive     whether this is an interactive command or not
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    private synchronized String runCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments,
            boolean interactive,
            int[] prunes) {
        
        // Defaults are not immediate and notify, which the interactive service receives as
        // "immediate" = false and "notify" = true.
        return runCommand(senderId, commandClass, requestId, false, true, arguments, interactive, prunes);
    }
    
    /**
     * <p>Register a command and run it.</p>
     * <p>Note that this method is shared between interactive and executor services.</p>
     * 
     * @param   senderId     the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   immediate   whether the command must be put in the first position of the
     *          queue (if it is an interactive command)
     * @param   shouldNotify    whether the caller should be notified or not
     * @param   arguments       the arguments to be passed to the targetted service
     * @param   interactive     whether this is an interactive command or not
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    private synchronized String runCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            boolean immediate,
            boolean shouldNotify,
            Bundle arguments,
            boolean interactive,
            int[] prunes) {
        
        // The first use of a class creates its command instance here.
        String commandId = commandFactory.getCommandId(commandClass);
        Intent intent = new Intent();
        intent.putExtra(COMMAND_DESCRIPTOR_EXTRA, new CommandDescriptor(senderId, commandId, requestId));
        // An empty prunes array is treated like null, and no "prunes" extra is added.
        if(prunes != null && prunes.length > 0) {
            intent.putExtra(PRUNES_OVERRIDE, prunes);
        }

        // The "immediate" and "notify" extras are set only for the interactive queue. The executor
        // service never receives them.
        if(interactive) {
            intent.setClass(context, InteractionQueueService.class);
            intent.putExtra("immediate", immediate);
            intent.putExtra("notify", shouldNotify);
        } else {
            intent.setClass(context, CommandExecutorService.class);
        }

        // arguments may be null and is passed as it is.
        intent.putExtra(ARGUMENTS_EXTRA, arguments);

        // Each call starts the service once. Nothing is scheduled or remembered apart from the
        // command instance.
        context.startService(intent);
        
        return commandId;
    }
    
    /**
     * <p>Stop a command.</p>
     * <p>Note that this method is shared between interactive and executor services.</p>
     * 
     * @param   senderId     the sender of this request. Can be a widget for ex.
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   arguments       the arguments to be passed to the targetted service
     * @param   interactive     whether this is an interactive command or not
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    private synchronized String StoprunCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            Bundle arguments,
            boolean interactive,
            int[] prunes) {
        
        // Same defaults as runCommand.
        return StoprunCommand(senderId, commandClass, requestId, false, true, arguments, interactive, prunes);
    }
    
    /**
     * <p>Stop a command.</p>
     * <p>Note that this method is shared between interactive and executor services.</p>
     * 
     * @param   senderId     the sender of this request
     * @param   commandClass    the command class to run
     * @param   requestId       a unique user associated id for that request to identify it
     * @param   immediate   whether the command must be put in the first position of the
     *          queue (if it is an interactive command)
     * @param   shouldNotify    whether the caller should be notified or not
     * @param   arguments       the arguments to be passed to the targetted service
     * @param   interactive     whether this is an interactive command or not
     * @param   prunes          a list of widgets or properties that might receive updates due to this command
     *                          may be null
     */
    private synchronized String StoprunCommand(
            String senderId,
            Class<? extends WidgetCommand> commandClass,
            int requestId,
            boolean immediate,
            boolean shouldNotify,
            Bundle arguments,
            boolean interactive,
            int[] prunes) {
        
        String commandId = commandFactory.getCommandId(commandClass);
        Intent intent = new Intent();
        intent.putExtra(COMMAND_DESCRIPTOR_EXTRA, new CommandDescriptor(senderId, commandId, requestId));
        if(prunes != null && prunes.length > 0) {
            intent.putExtra(PRUNES_OVERRIDE, prunes);
        }

        if(interactive) {
            intent.setClass(context, InteractionQueueService.class);
            intent.putExtra("immediate", immediate);
            intent.putExtra("notify", shouldNotify);
        } else {
            intent.setClass(context, CommandExecutorService.class);
        }

        intent.putExtra(ARGUMENTS_EXTRA, arguments);

        // stopService identifies the service by its component class, so the extras above do not
        // select a single command or request.
        context.stopService(intent);
        
        return commandId;
    }
    
    /**
     * Records the time a refresh was requested for each property of a widget.
     */
    public static void addPendingProperties(String widgetId, Set<String> properties) {
        // get the widget sublist
        ConcurrentHashMap<String, AtomicLongArray> widgetPendingProperties = 
                pendingProperties.get(widgetId);

        // The widget's sub-map is created even when properties is empty.
        if(widgetPendingProperties == null) {
            widgetPendingProperties = new ConcurrentHashMap<String, AtomicLongArray>(
                    DEFAULT_MAP_INITIAL_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, DEFAULT_MAP_CONCURRENCY_LEVEL);
            ConcurrentHashMap<String, AtomicLongArray> existing =
                    PollingManager.pendingProperties.putIfAbsent(widgetId, widgetPendingProperties);
            if(existing != null) {
                widgetPendingProperties = existing;
            }
        }

        // One timestamp is shared by every property in this call.
        long startTimeStamp = System.currentTimeMillis();

        // Adding a property again replaces its pair, resetting the end back to 0. For example,
        // [1000, 1500] becomes [2000, 0].
        for(String property : properties) {
            // start timestamp set, end timestamp left at 0
            widgetPendingProperties.put(property, new AtomicLongArray(new long[]{startTimeStamp, 0}));
        }
    }

    /**
     * Marks every pending property of the widget as refreshed at the same moment. Unknown widgets
     * are ignored.
     */
    public static void updatePendingProperties(String widgetId) {
        // get the widget sublist
        ConcurrentHashMap<String, AtomicLongArray> widgetPendingProperties = 
                pendingProperties.get(widgetId);
        

        if(widgetPendingProperties != null) {
            long endTimeStamp = System.currentTimeMillis();

            for(Map.Entry<String,AtomicLongArray> entry : widgetPendingProperties.entrySet()) {
                AtomicLongArray occurrence = entry.getValue();

                // The end is overwritten even when already set, and entries are never removed. For
                // example, [1000, 0] updated at 1500 becomes [1000, 1500].
                occurrence.set(1, endTimeStamp);
            }
        }
    }

    /**
     * Returns null for a widget never passed to addPendingProperties, and an empty map if it has
     * no properties.
     */
    public static Map<String, long[]> getPendingProperties(String widgetId) {
        // get the widget sublist
        ConcurrentHashMap<String, AtomicLongArray> widgetPendingProperties = 
                pendingProperties.get(widgetId);
        Map<String, long[]> pending = null;

        if(widgetPendingProperties != null) {
            pending = new HashMap<String, long[]>();
            
            for(Map.Entry<String, AtomicLongArray> entry : widgetPendingProperties.entrySet()) {
                String key = entry.getKey();
                AtomicLongArray value = entry.getValue();
                
                // The values are copied into plain arrays, so later updates do not change the
                // returned map. An end of 0 means no update yet.
                pending.put(key, new long[]{value.get(0), value.get(1)});
            }
        }

        return pending;
    }
}
