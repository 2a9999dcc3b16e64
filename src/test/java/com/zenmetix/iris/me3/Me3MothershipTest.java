/*
 * Checks how Me3Mothership routes parsed speech-server replies. The first test calls the private
 * pickProcessor by reflection with a Target built from JSON for each row of a table, and compares
 * the class of the returned processor. It then sends a whole reply with an unhandled target
 * through processMe3Response. The second test marks the user manager read-only and expects
 * READ_ONLY results for change commands, with no started service, while a HELP question still
 * succeeds.
 */
package com.zenmetix.iris.me3;

import com.zenmetix.iris.AppTest;
import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.processors.AlarmProcessor;
import com.zenmetix.iris.me3.processors.DevicesProcessor;
import com.zenmetix.iris.me3.processors.HelpProcessor;
import com.zenmetix.iris.me3.processors.LocksProcessor;
import com.zenmetix.iris.me3.processors.PetDoorsProcessor;
import com.zenmetix.iris.me3.processors.PresenceProcessor;
import com.zenmetix.iris.me3.processors.ProfileProcessor;
import com.zenmetix.iris.me3.processors.ThermostatProcessor;
import com.zenmetix.iris.me3.processors.UsageProcessor;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How a recognised voice command is routed: the processor for its target, and the refusal of changes for a read-only user. */
public class Me3MothershipTest extends AppTest {

	@Test
	public void picksTheProcessorForEachTargetClassAndType() throws Exception {
		// The same type routes differently by class: THERMOSTAT, PET_DOOR and CAN_SWITCH have a
		// processor as DEVICE but none as GROUP, while CONTROL works only as GROUP.
		Object[][] cases = { // target class, target type, processor (null: none)
				{"ALARM", null, AlarmProcessor.class},
				{"DEVICE", "THERMOSTAT", ThermostatProcessor.class},
				{"DEVICE", "PET_DOOR", PetDoorsProcessor.class},
				{"PROFILE", null, ProfileProcessor.class},
				{"DEVICE", "LOCK", LocksProcessor.class},
				{"GROUP", "LOCK", LocksProcessor.class},
				{"DEVICE", "CAN_LOCK", LocksProcessor.class},
				{"GROUP", "CAN_LOCK", LocksProcessor.class},
				{"DEVICE", "CAN_SWITCH", DevicesProcessor.class},
				{"GROUP", "CONTROL", DevicesProcessor.class},
				{"DEVICE", "CAN_DIM", DevicesProcessor.class},
				{"GROUP", "CAN_DIM", DevicesProcessor.class},
				{"DEVICE", "GARAGE_DOOR_CONTROLLER", DevicesProcessor.class},
				{"DEVICE", "CAN_SENSE_CONTACT", DevicesProcessor.class},
				{"HELP", null, HelpProcessor.class},
				{"PRESENCE", null, PresenceProcessor.class},
				{"ELECTRICITY", null, UsageProcessor.class},
				{"GROUP", "THERMOSTAT", null},
				{"GROUP", "PET_DOOR", null},
				{"GROUP", "CAN_SWITCH", null},
				{"DEVICE", "CONTROL", null},
				{"DEVICE", "WATERSHUTOFFVALVE", null},
				{"DEVICE", "FAN", null},
				{"WEATHER", null, null}};
		Me3Mothership mothership = new Me3Mothership(app());
		// Looked up by name and by its Target parameter, so renaming the method or changing its
		// signature makes this test fail with NoSuchMethodException.
		Method pick = Me3Mothership.class.getDeclaredMethod("pickProcessor", Target.class);
		pick.setAccessible(true);
		for (Object[] c : cases) {
			// putOpt with a null value adds nothing, so rows such as ALARM produce a target with
			// no targetType key at all.
			Object processor = pick.invoke(mothership, Target.fromJsonObject(new JSONObject().put("targetClass", c[0]).putOpt("targetType", c[1])));
			// The message, for example "GROUP/THERMOSTAT", names the row that failed.
			assertEquals(c[0] + "/" + c[1], c[2], processor == null ? null : processor.getClass());
		}

		// A reply whose only target has no processor is an error, shown as not recognised.
		ProcessingResult result = mothership.processMe3Response(reply("SET", "STATE", "on", "DEVICE", "FAN"));
		assertEquals("error", result.getErrorCode());
		// Not enforced: unlike the read-only case below, the host does not show this result's own
		// message.
		assertFalse(result.isEnforced());
	}

	@Test
	public void refusesChangesByVoiceForAReadOnlyUser() throws Exception {
		alertMe().getUserManager().setReadOnly(true);
		Me3Mothership mothership = new Me3Mothership(app());
		// These mix SET, INCREASE and DECREASE, a lowercase "set", and DEVICE, GROUP and ALARM
		// targets, so the refusal cannot hinge on one command form.
		for (String command : new String[] {reply("SET", "STATE", "on", "DEVICE", "CAN_SWITCH"),
				reply("INCREASE", "TARGET_TEMPERATURE", "2", "DEVICE", "THERMOSTAT"), reply("DECREASE", "LEVEL", "10", "GROUP", "CAN_DIM"),
				reply("set", "MODE", "AWAY", "ALARM", null)}) {
			ProcessingResult result = mothership.processMe3Response(command);
			assertEquals(command, "READ_ONLY", result.getErrorCode());
			assertEquals(app().getString(R.string.you_are_not_allowed_to_make_changes), result.getMessage());
			assertTrue("the host shows this message, not 'not recognised'", result.isEnforced());
		}
		assertNull("no command is sent to the hub", shadowOf(app()).getNextStartedService());

		// Questions are still answered.
		ProcessingResult answer = mothership.processMe3Response(reply("GET", "NAME", "", "HELP", null));
		assertTrue(answer.isSuccess());
		assertEquals(app().getString(R.string.me3_just_for_fun_name), answer.getMessage());
	}

	/** The speech server's reply to a recognised command with one target. */
	private static String reply(String commandType, String attribute, String value, String targetClass, String targetType) throws Exception {
		// Every reply uses the same targetId; putOpt drops targetType when it is null.
		JSONObject target = new JSONObject().put("targetClass", targetClass).putOpt("targetType", targetType).put("targetId", "00-0D-6F-00-01");
		// Wraps the target in a one-element targets array with success set to true, and returns
		// the text form that processMe3Response takes.
		return new JSONObject().put("success", true).put("commandType", commandType).put("attribute", attribute).put("value", value)
				.put("targets", new org.json.JSONArray().put(target)).toString();
	}
}
