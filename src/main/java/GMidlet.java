/*
 * Runs the MIDlet lifecycle and a blocking SMS sender. The constructor loads the string table and
 * reads manifest properties into static fields, with a fallback for each one that is absent.
 * startApp builds one MainCanvas and starts its thread. openSite and openUrl report their outcome
 * through MainCanvas.networkOk. sendSms runs run() on a new thread with this MIDlet as the
 * Runnable, so startApp must have set instance first.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/* GMidlet implements a midlet
 */
public class GMidlet extends MIDlet implements Runnable  {
    /**
     * Set by the first startApp and cleared by destroyApp; it marks whether the canvas exists and
     * is the Runnable that sendSms starts.
     */
    static GMidlet instance = null;
    static MainCanvas canvas = null;

    // midlet manifest properties
    public static String version = "0.0.0";
    public static String siteUrl = null;
    public static String scoreUrl = null;
    // sms properties
    
    public static String smsAddress;
    public static String code;
    public static String shortNumber;
    public static String shortNumber1;
    public static String shortNumber3;
    public static String smsPort;
    public static String smsText;
    public static String paymentText;
    public static String noSms;
    public static String paymentText1 = "";
    public static String paymentText3 = "";

    static boolean smsSent = false;
    /**
     * Written by the sending thread and polled by sendSms; volatile so the polling loop sees the
     * cleared value.
     */
    static volatile boolean smsBusy = false;

    public static String inviteUrl = "http://wap.games.example/category58/p/games/game.do";
    

    public GMidlet() {
	try {
	    // An IOException here is only printed, and construction goes on.
	    StringTable.loadStrings("/lng");
	} catch (java.io.IOException e) {
	    e.printStackTrace();
	}
	
	// read values from manifest
	
	version = getAppProperty("MIDlet-Version"); 
	if (version==null) version = new String("1.0.0");  

	// Left null here, so run() builds an address without a port.
	smsPort = null;  
	noSms = getAppProperty("No-SMS");  
	if (noSms==null) noSms = new String("0");  

	shortNumber = getAppProperty("Short-Number");  
	if (shortNumber==null) shortNumber = new String("4449");
	
	shortNumber1 = getAppProperty("Short-Number1");  
	if (shortNumber1==null) shortNumber1 = new String("4446");

	shortNumber3 = getAppProperty("Short-Number3");  
	if (shortNumber3==null) shortNumber3 = shortNumber;

	code = getAppProperty("Code");  
	if (code==null) code = new String("rib");
	
	// Reads the same Code property as code; a blank default is used when it is absent.
	smsText = getAppProperty("Code");  
	if (smsText==null) smsText = new String(" ");
	
	paymentText =getAppProperty("Payment-Text");  
	if (paymentText==null) paymentText = new String("3 u.e. bez nalogov");
                	
	paymentText1 =getAppProperty("Payment-Text1");  
	if (paymentText1==null) paymentText1 = "1 u.e. bez nalogov";

	paymentText3 =getAppProperty("Payment-Text3");  
	if (paymentText3==null) paymentText3 = "3 u.e. bez nalogov";
		
	inviteUrl = getAppProperty("InviteURL");  
	if (inviteUrl==null) inviteUrl = "http://wap.games.example/category58/p/games/game.do";
   
	if(noSms.compareTo("1")==0) {
           }
	    loadUrls();
    }
    
    
    public final void loadUrls() {
	    siteUrl = getAppProperty("SiteURL"); 
	    if (siteUrl==null)siteUrl = new String("http://wap.games.example/games/");
	
	    scoreUrl = getAppProperty("ScoreURL");
	    if (scoreUrl==null)scoreUrl = new String("http://wap.games.example/hs/rating.do?gameId=60");
	}
    
    /**
     * platformRequest returning true means the midlet must exit before the request is served, so
     * destroyApp follows; a thrown exception sets networkOk instead.
     */
    public final void openSite() {
	if (siteUrl == null) return;

	boolean destroy = false;
	try {
	    destroy = platformRequest(siteUrl);
	    Thread.sleep(100);

	    MainCanvas.networkOk = false;
	} catch (Exception ex) {
	    MainCanvas.networkOk = true;
	}
	if (destroy) destroyApp(true); 
    }
    
    /**
     * Same steps as openSite, for any given URL; a null URL does nothing.
     */
    public final void openUrl(String url) {
	if (url == null) return;

	boolean destroy = false;
	try {
	    destroy = platformRequest(url);
	    Thread.sleep(100);

	    MainCanvas.networkOk = false;
	} catch (Exception ex) {
	    MainCanvas.networkOk = true;
	}
	if (destroy) destroyApp(true); 
    }
    
    
    
    public final void startApp() {
	// Only the first start builds the canvas and starts its thread; after a pause the same canvas
	// is shown again and told through onShow.
	if (instance == null) {
	        instance = this;
	        canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	} else {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.onShow();
	}
	

    }

    public final void pauseApp() {
	// Skips onHide when the canvas is already paused, so a repeated pause call hides it once.
	if (!canvas.paused) {
	    canvas.onHide();
	}
    }

    public final void destroyApp(boolean unconditional) {
	MainCanvas.shutdown();
	// Clearing the statics means a later startApp would build a fresh canvas.
	instance = null;
	canvas = null;
        notifyDestroyed();
    }
    
    
    // sending SMS
    
     public static boolean sendSms(String sendAddr, String sendText) {
        // Saves the current target so the manifest-derived values come back after this send; the
        // call blocks its caller until run() finishes.
        String oldAddr = smsAddress;
        String oldText = smsText;
        smsAddress = sendAddr;
        smsText = sendText;
        smsBusy = true;
        // send in another thread
        new Thread(instance).start();
	// wait while sending
	while (smsBusy) {
	    // Polls every 10 ms; smsBusy turns false only at the end of run(), after smsSent is
	    // written.
	    try {		 Thread.sleep(10);	    } catch (Exception ex) {}
	}
	
        smsAddress = oldAddr;
        smsText = oldText;
	return smsSent;
     }

	public void run() {
	     
		String hostUrl;
		
		if(smsPort!=null) hostUrl = "sms://" + smsAddress + ":"+smsPort;
		else hostUrl = "sms://" + smsAddress;
		
		boolean failed = false;
		MessageConnection conn = null;
		
		try {
			System.out.println("--------------------");
		        System.out.println("address: " + hostUrl);
			System.out.println("SMS_TXT:" + smsText);
			System.out.println("--------------------");
			conn = (MessageConnection) Connector.open(hostUrl);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(hostUrl);
			msg.setPayloadText(smsText);
			conn.send(msg);
		} catch (Exception ex) {
			// Any failure from opening, building or sending marks the send failed; close errors
			// below are ignored and do not change the result.
			failed = true;
		}
		try { if (conn != null) conn.close(); } catch (Exception ex) {}
		
		if (!failed) { smsSent = true; } else { smsSent = false; }
		
		// Cleared last so sendSms reads smsSent only after it is final.
		smsBusy = false;

	}

	

}
