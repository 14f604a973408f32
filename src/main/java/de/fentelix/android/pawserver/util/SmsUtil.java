package de.fentelix.android.pawserver.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.gsm.SmsManager;

import de.fentelix.android.pawserver.PawServerService;

import java.util.ArrayList;

/**
 * Class to help with SMS interaction
 *
 */
public class SmsUtil {
	/**
	 * Values written to the "status" column: PENDING while a send awaits its result, then COMPLETE
	 * or FAILED.
	 */
	private static String STATUS = "status"; // int
	public static int STATUS_NONE = -1; // none, delivery reports disabled
	public static int STATUS_COMPLETE = 0; // delivery success
	public static int STATUS_PENDING = 32; // delivery pending
	public static int STATUS_FAILED = 64; // delivery failed
	
	private static String THREAD_ID = "thread_id"; // int
	private static String ADDRESS = "address";
	private static String PERSON_ID = "person";
	private static String DATE = "date";
	private static String READ = "read";
	private static String SUBJECT = "subject";
	private static String BODY = "body";
	private static String TYPE = "type";
	
	/**
	 * Values written to the "type" column by moveMessageToFolder; sendSms only uses SENT and
	 * FAILED.
	 */
	public static int MESSAGE_TYPE_ALL = 0;
    public static int MESSAGE_TYPE_INBOX = 1;
    public static int MESSAGE_TYPE_SENT = 2;
    public static int MESSAGE_TYPE_DRAFT = 3;
    public static int MESSAGE_TYPE_OUTBOX = 4;
    public static int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static int MESSAGE_TYPE_QUEUED = 6;
    
    /**
     * Multiplied by 1000 for the result wait in sendSms: 10 gives 10000 ms.
     */
    public static int SMS_TIMEOUT = 10; // seconds
    
	/**
	 * Creates a new SMS message and inserts it into the outbox
	 * @param number
	 * @param body
	 * @param status
	 * @param threadId
	 * @return Uri of message in outbox
	 */
	public static Uri addMessage(String number,
								 String body,
								 Integer status,
								 long threadId) {
		// Always stores the current time as the date, the message marked as read and no subject.
		ContentResolver contentResolver = PawServerService.getService().getContentResolver();
        Uri uri = Uri.parse("content://sms/outbox");
		return SmsUtil.addMessageToUri(contentResolver, uri, number, body,
                                                 null, System.currentTimeMillis(), true, status, threadId);
	}
	
	/**
	 * Creates a new SMS message and inserts it into the given uri
	 * @param resolver
	 * @param uri
	 * @param address
	 * @param body
	 * @param subject
	 * @param date
	 * @param read
	 * @param deliveryReport
	 * @param threadId
	 * @return Uri of message
	 */
	public static Uri addMessageToUri(ContentResolver resolver,
                                       Uri uri, String address, String body, String subject,
                                       Long date, boolean read, Integer deliveryReport, long threadId) {
        // Room for up to seven columns; date and thread_id are left out when not given.
        ContentValues values = new ContentValues(7);

        values.put(ADDRESS, address);
        if (date != null)
            values.put(DATE, date);
        // Read is stored as the integer 1 or 0.
        values.put(READ, read ? Integer.valueOf(1) : Integer.valueOf(0));
        values.put(SUBJECT, subject);
        values.put(BODY, body);
        values.put(SmsUtil.STATUS, deliveryReport);
        // -1 means no thread, so the column is left out; the two-argument sendSms passes -1.
        if (threadId != -1)
        	values.put(THREAD_ID, threadId);
        
        return resolver.insert(uri, values);
    }
	
	/**
	 * Moves a message to a folder
	 * @param messageUri
	 * @param status
	 * @param type
	 * @return boolean value of success
	 */
	public static boolean moveMessageToFolder(Uri messageUri, Integer status,
                                              Integer type) {
        // True only when exactly one row changed; a null uri or any exception from the update
        // gives false.
        int rows = 0;
        boolean result = false;

        if (messageUri != null) {
            ContentValues values = new ContentValues(2);

            values.put(SmsUtil.STATUS, status);
            values.put(TYPE, type);
            try {
                rows = PawServerService.getService().getContentResolver().update(messageUri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rows == 1) {
                result = true;
            }
        }

        return result;
    }
	
	/**
	 * Sends an SMS message and saves it
	 * @param to
	 * @param body
	 * @return boolean value of success
	 */
	public static boolean sendSms(String to, String body) {
		// Saves the message and sends it with no thread id.
		return sendSms(to, body, -1, false);
	}
	
	/**
	 * Sends an SMS message and adds it to the queue
	 * @param to
	 * @param body
	 * @param threadId
	 * @return boolean value of success
	 */
	public static boolean sendSms(String to, String body, int threadId, boolean ignoreSave) {
		// The timestamped action name lets the wait below pick out the result broadcast of this
		// send.
		String ACTION = "sendsms." + System.currentTimeMillis();
		SmsManager smsManager = SmsManager.getDefault();
		Intent sendIntent = new Intent(ACTION); 
		PendingIntent pi = PendingIntent.getBroadcast(PawServerService.getService(), 0, sendIntent, 0);

		// Get number of parts the string will make
		ArrayList<String> messageList = smsManager.divideMessage(body); 
		// divideMessage splits the body into parts that each fit one SMS; more than one part means
		// a multipart send.
		int messages = messageList.size();
		int result = 0;
		Uri messageUri = null;
		
		// Stored as PENDING before sending, then moved below to SENT or FAILED once the result is
		// known.
		if (!ignoreSave) {
			messageUri = addMessage(to, body, STATUS_PENDING, threadId);
		}
		try {
			if (messages > 1) {
				ArrayList<PendingIntent> piList = new ArrayList<PendingIntent>();
				
				// Add null for each item before last to have only the last 
				// response elicit a notification & result 
				for (int i = 0; i < messages-1; i++) {
					piList.add(i, null);
				}
				piList.add(messages - 1, pi);
				// Only the last part carries the sent intent, so one broadcast reports the whole
				// message; no delivery intents are given.
				smsManager.sendMultipartTextMessage(to, null, messageList, piList, null);
			} else {
				smsManager.sendTextMessage(to, null, body, pi, null); 
			}
			// Waits up to SMS_TIMEOUT * 1000 ms for the broadcast named by ACTION.
			Intent i = IntentUtil.getIntentResultFromBroadcast(PawServerService.getService(),
					ACTION, SMS_TIMEOUT*1000);
			result = i.getExtras().getInt("result");
		} catch (Exception e) {}
		// With ignoreSave nothing is written to the provider and only the return value reports the
		// outcome.
		if (!ignoreSave) {
			if (result == Activity.RESULT_OK) {
				moveMessageToFolder(messageUri, STATUS_COMPLETE, MESSAGE_TYPE_SENT);
			} else {
				moveMessageToFolder(messageUri, STATUS_FAILED, MESSAGE_TYPE_FAILED);
			}
		}
		return result == Activity.RESULT_OK? true: false;
	}
}
