/*
 * Static helpers that each build an anonymous request object, give it a path, its data and a
 * parser type, and then call makeRequest. The result is handed to a caller callback that may be
 * null; every helper checks for null before calling it. Most helpers cast the parsed object to the
 * type their callback expects. eraseAccount and postContact ignore the object, and
 * checkMobileBinded parses the raw string itself. An Account instance only holds nested game,
 * options, player and security objects, and getResourceClass's property table fills them. Each
 * callback interface extends RequestCallback, which supplies the onFail used throughout.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.jsonparser.ParserFactory;
import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.gc.request.JsonRequest;
import com.talvetro.gc.request.UpdateRequest;
import com.talvetro.gc.request.UploadFileRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Property {
	  private static final long serialVersionUID = 1423828400794506315L;

	  public static final String CLASS_NAME = "Account";
	  public Game game;
	  public Options options;
	  public Player player;
	  public Security security;

	  /**
	   * Sends the raw bytes with the caller's MIME type. Success is cast to PlayerOptions, so the
	   * TYPE_ACCOUNT_UPDATE_AVATAR parser must yield a PlayerOptions, or a ClassCastException is
	   * thrown before the callback runs.
	   */
	  public static final void uploadAvatar(final byte[] data, final String mimeType, final UpdateAccountCallback cb) {
	    new UploadFileRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/update_avatar";
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }

	      @Override
	      public byte[] getUploadData() {
	        return data;
	      }

	      @Override
	      public String getMIMEType() {
	        return mimeType;
	      }

	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_UPDATE_AVATAR;
	      }
	      
	    }.makeRequest();
	  }

	  /**
	   * Unlike the update helpers, this one casts the result to a full Account rather than
	   * PlayerOptions.
	   */
	  public static final void verifyAccount(final AccountCallback cb) {
	    new JsonRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/verify_credentials";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        // The capacity of 2 matches the two version entries taken from the DGCInternal
	        // singleton. The map is built again each time getData is called.
	        final HashMap<String, String> params = 
	          new HashMap<String, String>(2);
	        params.put("sdk_version", DGCInternal.getInstance().getSDKVersion());
	        params.put("game_version", DGCInternal.getInstance().getPackageVersion());
	        return params;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((Account)object);
	      }

	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_VERIFY_CREDENTIALS;
	      }
	      
	    }.makeRequest();
	  }

	  /**
	   * getData returns null, so this request supplies no parameters of its own. Success is cast
	   * to Session.
	   */
	  public static final void startSession(final SessionCallBack cb) {
	    new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/start_session";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return null;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((Session)object);
	      }
	      
	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_SESSION;
	      }
	      
	    }.makeRequest();
	  }

	  /**
	   * getData returns the caller's map itself, not a copy.
	   */
	  public static final void updateProfile(final HashMap<String, String> params, final UpdateAccountCallback cb) {
	    final UpdateRequest r = new UpdateRequest(){
	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/update_profile";
	      }

	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_UPDATE_PROFILE;
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }
	    };
	    r.makeRequest();
	  }

	  /**
	   * A null string argument leaves its key out, and an isPaySecurity of -1 leaves out
	   * is_pay_security. For example, (null, "b", null, 0) sends {new_password=b,
	   * is_pay_security=0}. Any value other than -1, such as 5, is sent as its decimal text.
	   */
	  public static final void updateSecurity(final String oldPwd, final String newPwd, 
	      final String phone, final int isPaySecurity, final UpdateAccountCallback cb) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    if(null != oldPwd)
	      params.put("old_password", oldPwd);
	    if(null != newPwd)
	      params.put("new_password", newPwd);
	    if(null != phone)
	      params.put("phone", phone);
	    if(-1 != isPaySecurity) {
	      params.put("is_pay_security", String.valueOf(isPaySecurity));
	    }

	    new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/update_security";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }
	      
	      @Override
	      public int getParserType() {
	        // This uses TYPE_PLAYER_OPTIONS, while the other updates use parser types tied to
	        // their paths.
	        return ParserFactory.TYPE_PLAYER_OPTIONS;
	      }
	      
	    }.makeRequest();
	  }

	  public static final void updatePassword(final String oldPwd, final String newPwd, final UpdateAccountCallback cb) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    // Unlike updateSecurity, both keys are always put, even when a value is null, because
	    // HashMap accepts null values.
	    params.put("old_password", oldPwd);
	    params.put("new_password", newPwd);

	    new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/update_password";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }
	      
	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_UPDATE_PASSWORD;
	      }
	      
	    }.makeRequest();
	  }

	  /**
	   * parseJsonRequired returns false, and onSuccess ignores its object and calls the
	   * no-argument AccountEraseCB.onSuccess. The getParserType value of 0 therefore supplies no
	   * result type.
	   */
	  public static final void eraseAccount(final AccountEraseCB cb) {
	    final UpdateRequest r = new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/erase";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return null;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess();
	      }
	      
	      @Override
	      protected boolean parseJsonRequired() {
	        return false;
	      }
	      
	      @Override
	      public int getParserType() {
	        return 0;
	      }
	      
	    };
	    r.makeRequest();
	  }

	  /**
	   * Differs from createAccount only in its path. Both use TYPE_ACCOUNT_CREATE and cast to
	   * PlayerOptions.
	   */
	  public static final void quickCreateAccount(final HashMap<String, String> params, final UpdateAccountCallback cb) {
	    final UpdateRequest r = new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/quickcreate";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }
	      
	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_CREATE;
	      }
	      
	    };
	    r.makeRequest();
	  }

	  public static final void createAccount(final HashMap<String, String> params, final UpdateAccountCallback cb) {
	    final UpdateRequest r = new UpdateRequest(){

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/create";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }

	      @Override
	      public void onSuccess(final Object object) {
	        if(null != cb)
	          cb.onSuccess((PlayerOptions)object);
	      }
	      
	      @Override
	      public int getParserType() {
	        return ParserFactory.TYPE_ACCOUNT_CREATE;
	      }
	      
	    };
	    r.makeRequest();
	  }

	  public static final void checkMobileBinded(final String phoneNumber, 
	      final CheckMobileBindedCB cb) {
	    // A DataRequest with GET hands back the body as a String, which is why onSuccess takes a
	    // String here rather than a parsed Object.
	    new DataRequest() {

	      @Override
	      public String getPath() {
	        return "account/check_phone";
	      }
	      
	      @Override
	      public String getMethod() {
	        return "GET";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        final HashMap<String, String> params = new HashMap<String, String>();
	        // The phone number is put as given, including null.
	        params.put("phone", phoneNumber);
	        return params;
	      }

	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public void onSuccess(final String data) {
	        // Only a JSON body with a boolean "result" gives a real answer. A body that fails to
	        // parse or lacks that key is reported through onFail.
	        try{
	          final JSONObject jo = new JSONObject(data);
	          // For example, {"result":true} leads to onBinded(true). A missing key throws
	          // JSONException before cb is touched.
	          final boolean isBinded = jo.getBoolean("result");
	          if(null != cb)
	            cb.onBinded(isBinded);
	        } catch (JSONException e) {
	          if(null != cb)
	            cb.onFail(e.getMessage());
	        }
	      }
	    }.makeRequest();
	  }

	  /**
	   * Sends the caller's map to account/do_security, skips JSON parsing like eraseAccount, and
	   * reports success with no payload.
	   */
	  public static final void postContact(final HashMap<String, String> params, 
	      final PostContactCallback cb) {
	    final UpdateRequest r = new UpdateRequest(){
	      @Override
	      public void onFail(final String msg) {
	        if(null != cb)
	          cb.onFail(msg);
	      }

	      @Override
	      public String getPath() {
	        return "account/do_security";
	      }

	      @Override
	      public HashMap<String, String> getData() {
	        return params;
	      }

	      @Override
	      public void onSuccess(Object object) {
	        if(null != cb)
	          cb.onSuccess();
	      }

	      @Override
	      public int getParserType() {
	        return 0;
	      }

	      @Override
	      protected boolean parseJsonRequired() {
	        return false;
	      }

	      @Override
	      protected int getDefaultTimeout() {
	        // 60*1000 = 60000. This is the only helper here that overrides the default timeout.
	        return 60*1000;
	      }

	      @Override
	      protected int getRequetUrlIdentifier() {
	    	// This is also the only helper here that overrides the URL identifier.
	    	return 2;
	      }
	    };
	    r.makeRequest();
	  }

	  /**
	   * factory creates an empty Account, and the properties map is keyed by JSON name. Each
	   * NestedProperty names the child class, and its set and get cast the target to Account. The
	   * table must therefore be used only with Account instances and matching child types.
	   */
	  public static final PropertyClass getResourceClass()
	  {
	    final PropertyClass klass = new PropertyClass(Account.class, "Account") {
	      @Override
	      public Property factory()
	      {
	        return new Account();
	      }
	    };

	    final HashMap<String, AbstractProperty> props = klass.properties;

	    props.put("game", new NestedProperty(Game.class) {

	      @Override
	      public void set(Property obj, Property value)
	      {
	        ((Account)obj).game = ((Game)value);
	      }

	      @Override
	      public Property get(Property obj)
	      {
	        return ((Account)obj).game;
	      }
	    });

	    props.put("player", new NestedProperty(Player.class) {

	      @Override
	      public void set(Property obj, Property value)
	      {
	        ((Account)obj).player = ((Player)value);
	      }

	      @Override
	      public Property get(Property obj)
	      {
	        return ((Account)obj).player;
	      }
	    });

	    props.put("options", new NestedProperty(Options.class) {

	      @Override
	      public void set(Property obj, Property value)
	      {
	        ((Account)obj).options = ((Options)value);
	      }

	      @Override
	      public Property get(Property obj)
	      {
	        return ((Account)obj).options;
	      }
	    });

	    props.put("security", new NestedProperty(Security.class) {

	      @Override
	      public void set(Property obj, Property value)
	      {
	        ((Account)obj).security = ((Security)value);
	      }

	      @Override
	      public Property get(Property obj)
	      {
	        return ((Account)obj).security;
	      }
	    });

	    return klass;
	  }

	  /**
	   * AccountEraseCB and PostContactCallback report success with no value. The other interfaces
	   * carry the object cast in their helper.
	   */
	  public interface AccountEraseCB extends RequestCallback {
	    public void onSuccess();
	  }

	  public interface SessionCallBack extends RequestCallback {
	    public void onSuccess(final Session session);
	  }

	  /**
	   * onBinded carries the parsed "result". Parse errors arrive through onFail instead.
	   */
	  public interface CheckMobileBindedCB extends RequestCallback {
	    public void onBinded(final boolean isBinded);
	  }

	  public interface PostContactCallback extends RequestCallback {
	    public void onSuccess();
	  }

	  public interface UpdateAccountCallback extends RequestCallback {
	    public void onSuccess(final PlayerOptions options);
	  }

	  public interface AccountCallback extends RequestCallback {
	    public void onSuccess(final Account account);
	  }
}
