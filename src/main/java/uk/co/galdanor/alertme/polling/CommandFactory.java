package uk.co.galdanor.alertme.polling;

import java.util.HashMap;

import uk.co.galdanor.alertme.dal.command.WidgetCommand;

/**
 * <p>Factory class used to create the commands specific to a widget and keep
 * track of them afterwards.</p>
 */
public class CommandFactory {
    /** Map to keep track of created commands */
    private HashMap<Class<? extends WidgetCommand>, WidgetCommand> mCommandByClass = new HashMap<Class<? extends WidgetCommand>, WidgetCommand>();
    private HashMap<String, WidgetCommand> mCommandById = new HashMap<String, WidgetCommand>();

    /**
     * <p>Create / retrieve the command based on its class and return its identifier.</p>
     * 
     * @param       commandClass    the command class
     * @return      the identifier of the found or created command
     */
    public String getCommandId(Class<? extends WidgetCommand> commandClass){
        // Each command class maps to one shared instance, so every call for the same class returns
        // the same id.
        WidgetCommand command = mCommandByClass.get(commandClass);

        if(command == null){
            // try to instanciate the command and keep track of it
            try{
                // try default constructor
                command = commandClass.newInstance();
                // Both maps are filled together, so an id can be looked up only after its class
                // has gone through getCommandId.
                mCommandByClass.put(commandClass, command);
                mCommandById.put(command.getId(), command);
            }catch(Exception e){
                throw new IllegalArgumentException("Cannot create command " + commandClass.getName(), e);
            }
        }

        return command.getId();
    }
    
    
    public WidgetCommand getCommandById(String commandId){
        // Returns null for ids not created here.
        return mCommandById.get(commandId);
    }
}
