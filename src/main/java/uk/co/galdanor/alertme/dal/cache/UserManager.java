/*
 * Gives the rest of the app one place to read and write the signed-in session: user and
 * primary-user identity, hubs, widgets, PIN codes, time zone and terms-and-conditions state,
 * mostly by passing each call to the static SessionStorage or SessionStorage2 stores. Three
 * feature flags are read from boolean resources once, in the constructor; when a flag is off, the
 * matching getters return a fixed answer and the setters write nothing. ServerConfigurator turns
 * the stored full username into a clean name, a server URL or a server prefix. logOut and
 * clearData wipe the cookie store, widget and device caches, and all database rows through the
 * shared AsyncQueryHandler.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.utils.HttpClientFactory;

public class UserManager {

	private ServerConfigurator mServerConfigurator;
	/**
	 * Fixed for the life of this instance, so switching a resource value needs a new UserManager
	 * to take effect.
	 */
	private final boolean isPremiumSupported;
	private final boolean isSnSTariffSupported;
	private final boolean isAccountsSupported;
	private AlertMeApplication mApplication;
	/**
	 * Issues database deletes off the calling thread; logOut and clearData return before the rows
	 * are gone.
	 */
	private AsyncQueryHandler dbLoader;

	@SuppressWarnings("unused")
	private static final String TAG = "UserManager";

	public UserManager(AlertMeApplication app) {	
		isPremiumSupported = app.getResources().getBoolean(R.bool.supports_premium);	
		isSnSTariffSupported = app.getResources().getBoolean(R.bool.supports_sns_tariff);
		isAccountsSupported = app.getResources().getBoolean(R.bool.supports_accounts);		
		mApplication = app;
		mServerConfigurator = new ServerConfigurator(app);
		// AsyncQueryHandler is abstract, hence the empty subclass; as a Handler it binds to the
		// Looper of the thread running this constructor.
		dbLoader = new AsyncQueryHandler(mApplication.getContentResolver()) {};
	}

	public static final String PREFERENCES_NAME = "session_store";
    public static final String PREFERENCES_NAME_DASHBOARD_ORDER = "session_store_dashboard_order";

    /**
     * Splits the stored comma-joined string back into entries: "heating,camera" gives [heating,
     * camera]. A null or empty stored value gives an empty list, never null.
     */
    public ArrayList<String> getDashboardOrder(){
    	ArrayList<String> dashboardOrder = new ArrayList<String>();
    	String orderStr = SessionStorage2.getDashboardOrder(mApplication);
    	if(!TextUtils.isEmpty(orderStr)){
    		for(String ent : orderStr.split(",")){
    			dashboardOrder.add(ent);
    	    }
    		return dashboardOrder;
    	}
    	return dashboardOrder;
    }
    
    /**
     * Joins the entries with commas, e.g. [heating, camera] becomes "heating,camera,", then
     * "heating,camera". dashOrder must not be null. An empty list stores null instead of an empty
     * string.
     */
    public void setDashboardOrder(ArrayList<String> dashOrder){
    	if(!dashOrder.isEmpty()){
    		StringBuilder sb = new StringBuilder();
    		for(String ent : dashOrder){
        		sb.append(ent).append(",");
        	}
    		// Removes the trailing separator; there is always one because the list is non-empty
    		// here.
    		sb.setLength(sb.length()-1);
    		SessionStorage2.setDashboardOrder(mApplication, sb.toString());
    	}
    	else
    		SessionStorage2.setDashboardOrder(mApplication, null);
    }
    
	/**
	 * An AtomicBoolean, so a value set on one thread is seen by reads on any other.
	 */
	private AtomicBoolean requiresManualRelogin = new AtomicBoolean();

	/**
	 * Indicate whether the account requires manual reauthentication again.
	 * This flag is held in memory only.
	 * @param invalid
	 */
	public void setInvalid(boolean invalid) {
		requiresManualRelogin.set(invalid);
	}

	public boolean isReadOnly(){
		return SessionStorage.getReadOnly(mApplication);
	}

	public void setReadOnly(boolean bReadOnly)
	{
		SessionStorage.setReadOnly(mApplication, bReadOnly);
	}

	public boolean isAllowAlarmControl(){
		return SessionStorage.getAllowAlarmControl(mApplication);
	}

	public void setAllowAlarmControl(boolean bAllowAlarmControl)
	{
		SessionStorage.setAllowAlarmControl(mApplication, bAllowAlarmControl);
	}

	/**
	 * Cleared again on logout.
	 * @return true, indicates the account requires manual reauthentication.
	 */
	public boolean isInvalid() {
		return requiresManualRelogin.get();
	}

	public boolean isPremium() {
		// Reads storage only when test drive is off and premium is supported; in test drive, or
		// when premium is unsupported, the answer is always true.
		return (!isTestDrive() && isPremiumSupported) ? SessionStorage.getPremium(mApplication) : true;
	}
	
	public void setPremium(boolean bPremium)
	{
		// When premium is unsupported the value is dropped, and isPremium keeps returning true.
		if(isPremiumSupported)
			SessionStorage.setPremium(mApplication, bPremium);
	}

	public boolean isSnSTariffSupported() {
		return isSnSTariffSupported;
	}
	
	public boolean isSnSTariff(){
		// An unsupported tariff counts as active: this returns true without reading storage.
		return !isSnSTariffSupported ? true : SessionStorage.isSnSTariff(mApplication);
	}
	
	public void setSnSTariff(boolean bSnSTariff){
		if(isSnSTariffSupported)
			SessionStorage.setSnSTariff(mApplication, bSnSTariff);
	}
	
	public boolean getHasHubs() {
		// With accounts unsupported this is always false, and getWidgetData below is always null.
		return isAccountsSupported ? SessionStorage.getHasHubs(mApplication) : false;
	}
	
	public void setHasHubs(boolean hasHubs) {
		if(isAccountsSupported)
			SessionStorage.setHasHubs(mApplication, hasHubs);
	}
	
	public String getWidgetData(){
		return isAccountsSupported ? SessionStorage.getWidgetData(mApplication) : null;
	}
	
	public void setWidgetData(String data) {
		if(isAccountsSupported)	
			try {
				SessionStorage.setWidgetData(mApplication, data);
			} catch (IOException e) {
			}
	}
	
	/**
	 * Returns the stored name after ServerConfigurator removes its server part; getFullUsername
	 * returns it unchanged.
	 */
	public String getUsername() {
		return mServerConfigurator.getUsernameClean(SessionStorage.getUsername(mApplication));
	}
	
	public String getFullUsername() {
		return SessionStorage.getUsername(mApplication);
	}
	
	public String getServerUrl(){
		// The server is chosen from the stored full username, so it follows whatever setUsername
		// or setCleanUsername last wrote.
		return mServerConfigurator.getServerByUsername(SessionStorage.getUsername(mApplication));
	}
	public String stripUsername(String username) {
		return mServerConfigurator.getUsernameClean(username);
	}
	
	public void setUsername(String username) {
		// Turns hostname verification on in HttpClientFactory before the new name is stored.
		HttpClientFactory.enableHostnameVerifier(true);
		SessionStorage.setUsername(mApplication, username);
	}
	
    public String getCachedUsername(Context context) {
		// Kept in its own private preferences file, not in SessionStorage; returns "NONE" when
		// nothing has been saved.
		SharedPreferences prefs = context.getSharedPreferences("CachedUsername", 0);
		return prefs.getString("CachedUsername", "NONE");
	}
	
	public void setCachedUsername(Context context, String new_username){
		SharedPreferences prefs = context.getSharedPreferences("CachedUsername", 0);
		prefs.edit().putString("CachedUsername", new_username).commit();
	}
		
	/**Set the Username assuming you already have a clean name i.e name without the server prefix;
	 * the prefix of the currently stored username is put back in front of it.*/
	public void setCleanUsername(String cleanUsername){
		// Takes the prefix from the name stored now, so call this before anything replaces that
		// name. With prefix P, setCleanUsername("alice") stores P + "alice"; with no prefix the
		// name is stored as given.
		String prefix = mServerConfigurator.getServerPrefixByUsername(SessionStorage.getUsername(mApplication));
		if (prefix != null) {
			cleanUsername = prefix + cleanUsername;
		}
		SessionStorage.setUsername(mApplication, cleanUsername);
	}
	
	public String getPassword() {
		return SessionStorage.getPassword(mApplication);
	}
	
	public String getSecondaryPassword() {
		return SessionStorage.getSecondaryPassword(mApplication);
	}
	
	public void setHub(String hubid)
	{
		SessionStorage.setHub(mApplication, hubid);
	}

	public String getHub()
	{
		return SessionStorage.getHub(mApplication);
	}	
	
	public void setPassword(String password) {
		SessionStorage.setPassword(mApplication, password);
	}

	public void setSecondaryPassword(String spassword) {
		SessionStorage.setSecondaryPassword(mApplication, spassword);
	}
	
	public void setWidgets(String []widgets) {
		SessionStorage.setWidgets(mApplication, widgets);
	}

	public void setCachedWidgets(String []widgets){
		SessionStorage.setCachedWidgets(mApplication, widgets);
	}
	
	public String [] getWidgets() {
		return SessionStorage.getWidgets(mApplication);
	}
	
	public String[] getCachedWidgets(){
		return SessionStorage.getCachedWidgets(mApplication);
	}
	
	public void setSessionId(String session_id) {
		SessionStorage.setStoredSession(mApplication, session_id);
	}

	public String getSessionId() {
		return SessionStorage.getStoredSession(mApplication);
	}
	
	public void setUserId(int userid)
	{
		SessionStorage.setUserId(mApplication, userid);
	}

	public void setUserId2(int userid)
	{
		// Writes SessionStorage2, which is separate from the id that setUserId and getUserId use.
		SessionStorage2.setUserId(mApplication, userid);
	}

	public int getUserId()
	{
		return SessionStorage.getUserId(mApplication);
	}
	
	public int getUserId2(){
		return SessionStorage2.getUserId(mApplication);
	}

	public int getUserUtcOffset() {
		return SessionStorage.getUserUtcOffset(mApplication);
	}
	
	public void setUserUtcOffset(int userUtcOffset) {
		SessionStorage.setUserUtcOffset(mApplication, userUtcOffset);
	}

	public String getUserTimeZoneName() {
		return SessionStorage.getUserTimeZoneName(mApplication);
	}

	public void setUserTimeZoneName(String userTimeZoneName) {
		SessionStorage.setUserTimeZoneName(mApplication, userTimeZoneName);
	}
	
	public boolean isLoggedIn() {
        // Only the session id decides this; a stored username or password without a session still
        // counts as logged out.
        return getSessionId() != null;
    }

    public boolean hasCredentials() {
        return getUsername() != null && getPassword() != null;
    }
	
	public boolean isTestDrive() {
		return SessionStorage.getTestDrive(mApplication);
	}
	
	public void setTestDrive(boolean test)
	{
		SessionStorage.setTestDrive(mApplication, test);
	}
	
	public String getPinCode() {
		return SessionStorage.getPinCode(mApplication);
	}
	
	public String getAllocatePinCode() {
		return SessionStorage.getAllocatePinCode(mApplication);
	}
	
	public void setPinCode(String pincode) {
		SessionStorage.setPinCode(mApplication, pincode);
	}
	
	public void setAllocatedPinCode(String pincode) {
		SessionStorage.setAllocatedPinCode(mApplication, pincode);
	}
		
	public String getHubName() {
		return SessionStorage.getHubName(mApplication);
	}
	
	public void setHubName(String hubname) {
		SessionStorage.setHubName(mApplication, hubname);
	}
	
	public void setuserFirstName(String userFirstName){
		SessionStorage.userFirstName(mApplication, userFirstName);
	}
	
	public String getuserFirstName(){
		return SessionStorage.getuserFirstName(mApplication);
	}
	
	public void setHubNames (String [] hubnames) {
		SessionStorage.setHubNames(mApplication, hubnames);
	}
	
	public String [] getHubNames(){
		return SessionStorage.getHubNames(mApplication);
	}
	
	public void setHubIds (String [] hubIds) {
		SessionStorage.setHubIds(mApplication, hubIds);
	}
	
	public String [] getHubIds(){
		return SessionStorage.getHubIds(mApplication);
	}
	
	public boolean isPrimary() {
		return isAccountsSupported ? SessionStorage.getIsPrimary(mApplication) : true;
	}
	
	public boolean isSecondary() {
		return isAccountsSupported ? SessionStorage.getIsSecondary(mApplication) : true;
	}
	
	public boolean isStandalone() {
		return isAccountsSupported ? SessionStorage.getIsStandalone(mApplication) : true;
	}
	
	public void setPrimary(boolean isPrimary) {
		if(isAccountsSupported)
			SessionStorage.setIsPrimary(mApplication, isPrimary);
	}
	
	public void setSecondary(boolean isSecondary) {
		if(isAccountsSupported)
			SessionStorage.setIsSecondary(mApplication, isSecondary);
	}
	
	public void setStandalone(boolean isStandalone) {
		if(isAccountsSupported)
			SessionStorage.setIsStandalone(mApplication, isStandalone);
	}
	
	public String getPrimaryUserName() {
		return SessionStorage.getPrimaryUserName(mApplication);
	}
	
	public String getSecondaryUserName() {
		return SessionStorage.getSecondaryUserName(mApplication);
	}
	public String getCleanPrimaryUserName() {
		return mServerConfigurator.getUsernameClean(SessionStorage.getPrimaryUserName(mApplication));
	}

	public void setPrimaryUserName(String username) {
		SessionStorage.setPrimaryUserName(mApplication, username);
	}
	
	public void setSecondaryUserName(String username) {
		SessionStorage.setSecondaryUserName(mApplication, username);
	}
	
	public int getPrimaryUserId() {
		return SessionStorage.getPrimaryUserId(mApplication);
	}
	
	public void setPrimaryUserId(int userid) {
		SessionStorage.setPrimaryUserId(mApplication, userid);
	}
	
	public boolean isPrimaryUser(String userId) {
		// Compares the decimal form of the stored id: stored 1111 matches "1111" but not "01111"
		// or " 1111", and a null userId gives false.
		return String.valueOf(getPrimaryUserId()).equals(userId);
	}
	
	public String getPrimaryPassword() {
		return SessionStorage.getPrimaryPassword(mApplication);
	}
	
	public void setPrimaryPassword(String password) {
		SessionStorage.setPrimaryPassword(mApplication, password);
	}
	
	public String getPrimaryHub() {
		return SessionStorage.getPrimaryHub(mApplication);
	}
	
	public void setPrimaryHub(String hub) {
		SessionStorage.setPrimaryHub(mApplication, hub);
	}
	
	public String getPrimaryHubName() {
		return SessionStorage.getPrimaryHubName(mApplication);
	}
	
	public void setPrimaryHubName(String hubName) {
		SessionStorage.setPrimaryHubName(mApplication, hubName);
	}
	
	public String getPrimarySession() {
		return SessionStorage.getPrimarySession(mApplication);
	}
	
	public void setPrimarySession(String session) {
		SessionStorage.setPrimarySession(mApplication, session);
	}
	
	//Terms And Conditions
	
	public void setTocAgreed (boolean agreed) {
		SessionStorage.setTocAgreed(mApplication, agreed);
	}
	
	public boolean isTocAgreed() {
		return SessionStorage.getTocAgreed(mApplication);
	}
	
	public void setLatestTOCText(String text){
		SessionStorage.setLatestTOCText(mApplication, text);
	}
	
	public String getLatestTOCText(){
		return SessionStorage.getLatestTOCText(mApplication);
	}
	
	public Float getTOCLatestVersion() {
		return SessionStorage.getTOCLatestVersion(mApplication);
	}
	
	public void setTOCLatestVersion(float first){
		SessionStorage.setTOCLatestVersion(mApplication, first);
	}

	public boolean getTOCShouldShow() {
		return SessionStorage.getTOCShouldShow(mApplication);
	}
	
	public void setTOCShouldShow(boolean shouldshow) {
		SessionStorage.setTOCShouldShow(mApplication, shouldshow);
	}
    
	public static TimeZone getUserTimezone(int utcOffsetSeconds) {		
		// Seconds become milliseconds: 3600 gives 3,600,000 ms, a fixed UTC+1 zone with no
		// daylight-saving rules.
		return new SimpleTimeZone(utcOffsetSeconds * 1000, "UserTimezone");
	}
	
	/**
	 * Taken once, when this object is built; a later change of the device zone is not seen here.
	 */
	private final TimeZone deviceTimeZone = TimeZone.getDefault();
		
	/**
	 * Obtain the time zone to use to format and display local dates and times.
	 * For test drive this is the timezone configured on the device,
	 * otherwise it is the user's stored timezone.
	 * @return the TimeZone object either as configured on the device or the user.
	 */
	public TimeZone getTimeZone() {
		// Outside test drive the stored zone name is looked up; TimeZone.getTimeZone gives GMT for
		// an ID it does not know.
		return isTestDrive() ? deviceTimeZone : TimeZone.getTimeZone(getUserTimeZoneName());
	}
	
    /**
     * The timezone currently configured on the device
     * @return The device timezone
     */
    public TimeZone getDeviceTimeZone() {
    	return deviceTimeZone;
    }

	/**
	 * Fills the current and the primary user with the same fixed test values and sets the
	 * test-drive flag, which makes isPremium true and getTimeZone use the device zone. setPrimary
	 * has no effect when accounts are unsupported.
	 */
	public void loginTestDrive() {
		// Fill in User Object
		setUsername("testDrive");
		setPassword("testDrive");
		setUserId(1111);
		setPrimaryUserName("testDrive");
		setPrimaryUserId(1111);
		setPrimaryPassword("testDrive");
		setPrimary(true);
		
		setSessionId("testDriveSession");
		setHub("testDriveHub");
		setHubName(TestDriveUtil.HUB_NAMES[0]);
		setTestDrive(true);	
		
		// Test drive widgets
		setWidgets(TestDriveUtil.createSubscriptionTestDriveData().getStringArray("widgets"));
	}
	
	/**
	 * Switches to another test-drive user; username, password and all primary-user fields stay as
	 * they were.
	 */
	public void logintoTestDrive(String hubName, int userid){
		// Fill in User Object
		setPrimary(false);
		setUserId(userid);
		
		setSessionId("testDriveSession");
		setHub("testDriveHub");
		setHubName(hubName);
		setTestDrive(true);	
		
		// Test drive widgets
		setWidgets(TestDriveUtil.createSubscriptionTestDriveData().getStringArray("widgets"));

	}
		
	public void logOut() 
	{
		// Session values go first, then cookies, then the widget and device caches, so no stale
		// session survives a partial logout.
		SessionStorage.clear(mApplication);
		mApplication.getAlertMeCookieStore().clear();
		WidgetCacheManager.clearCaches(mApplication);

		DevicesInfoCache.clearCache(mApplication);

		// A null selection with the delete-all URI asks for every row to be removed; nothing
		// reacts when the delete completes.
		dbLoader.startDelete(0, null, AlertMeSchema.deleteAllUri(mApplication), null, null);
		// Resets the in-memory relogin flag, which SessionStorage.clear does not touch.
		requiresManualRelogin.set(false);
		mApplication.getPollingManager().clear();
	}
	
	public void clearCacheWidgets()
	{
		SessionStorage.clearCacheWidgets(mApplication);
	}
	
	/**
	 * A sort of semi-logout: keeps session/user data but discards hub lists and cached widget, device and database data.
	 */
	public void clearData()
	{
		// Unlike logOut, the session id, username and passwords are left in place; setHasHubs does
		// nothing when accounts are unsupported.
		setHasHubs(false);
		setHubIds(null);
		setHubNames(null);
		
		WidgetCacheManager.clearCaches(mApplication);
		DevicesInfoCache.clearCache(mApplication);
		dbLoader.startDelete(0, null, AlertMeSchema.deleteAllUri(mApplication), null, null);
	}
	
	public void clearDevicesData()
	{
		DevicesInfoCache.clearDevicesCache(mApplication);
	}
}
