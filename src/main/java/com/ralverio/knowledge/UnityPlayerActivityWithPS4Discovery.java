package com.ralverio.knowledge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilDiscoveryException;
import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilResult;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps the consoles reported by the latest discovery result in mPS4Infos. Discovery restarts
 * after each successful result.
 */
public class UnityPlayerActivityWithPS4Discovery extends UnityPlayerActivity {

    private static final int REQUEST_CODE_OFFSET = 0xFF;
    
    /**
     * 2 << 8 is 512, so these are 514 and 515. onActivityResult matches the bind request against
     * this value.
     */
    private static final int REQUEST_BIND_SERVICE = (2 << 8) + 2;
    private static final int REQUEST_UNBIND_SERVICE = (2 << 8) + 3;
    
    private static final int MSG_INTERNAL_GAME_DISCONNECT                   = -1;
    private static final int MSG_INTERNAL_GAME_INFO_RESULT                  = Packet.ID_SC_GAME_INFO_RESULT;
    /**
     * 256 and 257 lie above ID_SC_GAME_MAX (255), so they cannot collide with packet IDs used as
     * message codes.
     */
    private static final int MSG_INTERNAL_DISPLAY_TIMER                     = 256;
    private static final int MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT          = 257;

    private CompanionUtilHandler mCompanionHandler;
    private CompanionUtilManager mCompanionManager;
    
    private String mClientID = "INVALID_CLIENT_ID";
    private String mClientSecret = "INVALID_CLIENT_SECRET";
    private String mTitleID = "INVALID_TITLE_ID";
    
    private Boolean mDiscoveryRunning = false;
    
    private static final boolean DEBUG = false;
    
    private class PS4Info
    {
    	public PS4Info() {
    		Name = "";
    		IPAddress = "";
    		RunningAppName = "";
    	}
    	
    	public String Name;
    	public String IPAddress;
    	public String RunningAppName;
    }
    
    /**
     * Cleared and refilled on every discovery result. An index obtained from GetNumPS4s is valid
     * only until the next result arrives.
     */
    private Vector<PS4Info> mPS4Infos;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPS4Infos = new Vector<PS4Info>();
        
        mCompanionHandler = new CompanionUtilHandler(this);

        if (mCompanionManager == null) {
            mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
            mCompanionManager.bindService(this, mCompanionHandler);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbind only when the activity is really closing. onDestroy calls terminate again, which
        // does nothing once the manager is null.
        if(this.isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        terminate();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch(request) {
            case REQUEST_BIND_SERVICE:
            {    	
                if(mCompanionManager != null) {
                    Integer bindResult = (Integer)mCompanionManager.getResult(request, result, data);

                    // Any value but RESULT_OK skips setup and discovery.
                    if(bindResult == CompanionUtilResult.RESULT_OK) {
                        try {
                            // If BeginDiscovery has not run yet, these are the INVALID_
                            // placeholder values.
                            setInitialInfo();
                        } catch(CompanionUtilInitialInfoException e) {
                        } catch(CompanionUtilException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

						// Runs even when setInitialInfo threw, because those exceptions are caught
						// above.
						startDiscovery();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** Hands the manager the client ID and secret held now, for the server 0. */
    private void setInitialInfo() throws CompanionUtilInitialInfoException {
        CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
        initialInfo.setClientId(mClientID);
        initialInfo.setClientSecret(mClientSecret);
        initialInfo.setServer(0);
        mCompanionManager.setInitialInfo(initialInfo);
    }

    private void startDiscovery() {
        try{
        	ArrayList<String> titleIdList = new ArrayList<String>();
        	titleIdList.add(mTitleID);

            if(mCompanionManager != null) {
                mCompanionManager.startDiscovery(titleIdList);
            }
        } catch(CompanionUtilDiscoveryException e) {
        } catch(CompanionUtilInitialInfoException e) {
            e.printStackTrace();
        } catch(CompanionUtilException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void terminate() {
        if(mCompanionManager != null) {
            try {
                mCompanionManager.unbindService();
                // Cleared only after a successful unbind, so a later terminate retries when unbind
                // throws.
                mCompanionManager = null;
            } catch(CompanionUtilException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyDiscovery(Object result) {
        try{
            CompanionUtilDiscoveryResult discoveryResult = (CompanionUtilDiscoveryResult)result;
            // The list is emptied before the result is checked, so an error result leaves no
            // consoles listed.
            mPS4Infos.clear();
            // Any result, including an error, marks discovery as finished. A restarted discovery
            // does not set this back to true.
            mDiscoveryRunning = false;
            
            if(discoveryResult.getError() == CompanionUtilResult.RESULT_OK) {
	            if( discoveryResult.getServerDataList().size() > 0 ) {
	                Iterator<CompanionUtilServerData> iter = discoveryResult.getServerDataList().iterator();
	                while(iter.hasNext()) {
	                    CompanionUtilServerData server = iter.next();
	                    PS4Info NewPS4Info = new PS4Info();
	                    NewPS4Info.Name = server.getName();
	                    NewPS4Info.IPAddress = server.getIpAddress();
	                    NewPS4Info.RunningAppName = server.getRunningAppName();
	                    mPS4Infos.add(NewPS4Info);
	                }
	            }
            
            	// Restarts even when no consoles were found. An error result stops the cycle.
            	startDiscovery();	// discover again
            } else {
            	discoveryResult.getReason();
            }            
        	
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    private void notifyGameResult(Object result){
    }

    // -----------------------------------------------------------------------------------------------
    /**
    * Initialize discovery by specifying the player's client info.
    * 
    * \param titleID title ID to discover
    * \param clientID client ID
    * \param clientSecret client secret
    */
    public void BeginDiscovery(String titleID, String clientID, String clientSecret){
    	try {
	    	mTitleID = titleID;
	    	mClientID = clientID;
	    	mClientSecret = clientSecret;

	        // After terminate, the manager is rebuilt and rebound. The bind result then sets the
	        // initial info and starts discovery a second time.
	        if (mCompanionManager == null) {
	            mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
	            mCompanionManager.bindService(this, mCompanionHandler);
	        }
	    	
	        // The bind result may already have set the INVALID_ placeholders; these replace them.
	        setInitialInfo();

	        // Only the first result after this call clears the flag. Later rounds keep running
	        // while GetDiscoveryFinished reports 1.
	        mDiscoveryRunning = true;
	    	startDiscovery();
    	} catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Reports whether the discovery operation has finished
    * 
    * \return 0 while discovery is running, 1 once it has finished
    */
    public int GetDiscoveryFinished(){
    	return mDiscoveryRunning ? 0 : 1;
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Shut down discovery
    */
    public void EndDiscovery(){
    	// The list and flag reset immediately, even if cancelDiscovery then throws.
    	mPS4Infos.clear();
    	mDiscoveryRunning = false;    	// just in case
        
    	System.out.print("plugin: end discovery");
    	if(mCompanionManager != null) {
            try {
                mCompanionManager.cancelDiscovery();
            } catch(CompanionUtilException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Fetch the number of PS4s found on the local network
    * 
    * \return The number of PS4s found; 0 means none was found
    */
    public int GetNumPS4s(){
    	return mPS4Infos.size();
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Fetch the name of a PS4 found on the local network
    * 
    * \param[in] index Index of the PS4 whose name is sought. Must lie between 0 and numPS4Servers-1
    * \return The name of the requested PS4
    */
    public String GetPS4Name(int index){
    	// Only the upper bound is checked. A negative index reaches elementAt and throws.
    	// Held against a discovery result clearing the list between the check and the read.
    	synchronized (mPS4Infos) {
    		if( index < mPS4Infos.size() )
    			return mPS4Infos.elementAt(index).Name;
    	}
    	
    	return "INVALID_INDEX";
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Fetch the IP address of a PS4 found on the local network
    * 
    * \param[in] index Index of the PS4 whose IP address is sought. Must lie between 0 and numPS4Servers-1
    * \return The IP address of the requested PS4
    */
    public String GetPS4IPAddress(int index){
    	synchronized (mPS4Infos) {
    		if( index < mPS4Infos.size() )
    			return mPS4Infos.elementAt(index).IPAddress;
    	}
    	
    	return "INVALID_INDEX";
    }
    
    // -----------------------------------------------------------------------------------------------
    /**
    * Fetch the RunningAppName of a PS4 found on the local network
    * 
    * \param[in] index Index of the PS4 whose running app name is sought. Must lie between 0 and numPS4Servers-1
    * \return The RunningAppName of the requested PS4
    */
    public String GetPS4RunningAppName(int index){
    	synchronized (mPS4Infos) {
    		if( index < mPS4Infos.size() )
    			return mPS4Infos.elementAt(index).RunningAppName;
    	}
    	
    	return "INVALID_INDEX";
    }  
    
    public void RunNetStat(){
	    try {
	        Process p = Runtime.getRuntime().exec("netstat -n");
    		
			// netstat reads no input, so its stdin is closed straight away.
			p.getOutputStream().close(); // Closing useless stream
			
			BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String lLine;
			// Blocks the calling thread until netstat closes its output. Each line goes to the log
			// under the tag "DEBUG".
			while ((lLine = lBufferedReader.readLine()) != null) {
				Log.d("DEBUG",lLine);
			}
			
			lBufferedReader.close();

	    } catch (Exception x) {
	        x.printStackTrace();
	    }  
    }

	private static class CompanionUtilHandler extends ReceiveHandler {
	    public CompanionUtilHandler(Activity activity) {
	        super(activity);
	    }
	
	    @Override
	    public void handleMessage(Message msg) {
	        UnityPlayerActivityWithPS4Discovery activity = (UnityPlayerActivityWithPS4Discovery) mActivity.get();
	        // Messages that arrive after the activity is collected are dropped.
	        if(activity != null) {
	            switch(msg.what) {
	                case CompanionUtilManager.MSG_DISCOVERY_RESULT:
	                {
                        // Other message codes from the manager are ignored.
                        activity.notifyDiscovery(msg.obj);
                	    break;
	                }
	                default:
	                {
	                    break;
	                }
	            }
	        }
	    }
	}
	
	private static class InternalHandler extends ReceiveHandler {
	    public InternalHandler(Activity activity) {
	        super(activity);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	        UnityPlayerActivityWithPS4Discovery activity = (UnityPlayerActivityWithPS4Discovery) mActivity.get();
	        if(activity != null) {
	            switch(msg.what) {
	                case MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT:
	                    // A timeout is passed on as a null result, so notifyGameResult handles
	                    // both outcomes.
	                    activity.notifyGameResult(null);
	                    break;
	 
	                case MSG_INTERNAL_GAME_INFO_RESULT:
	                	activity.notifyGameResult(msg.obj);
	                    break;
	 
	                default:
	                    break;
	            }
	        }
	    }
	}
}
