package com.mivedor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

/**
 * Helper class for sending SMS messages.
 */
public class SmsHelper {
    private static final String PACKAGE_NAME = SmsHelper.class.getPackage().getName();
    
    /** Intent filter for send SMS intent. */
    public static final String ACTION_SEND_SMS = PACKAGE_NAME + ".action_send_sms";
    
    /** SMS recipient number. */
    public static final String FIELD_SMS_RECIPIENT = "sms_recipient";
    
    /** SMS message body. */
    public static final String FIELD_SMS_BODY = "sms_body";    
    
    /** SMS unauthorized error. */
    public static final int UNAUTHORIZED = 1000;

    /** Intent filter for SMS sent intent. */
    public static final String ACTION_SMS_SENT = PACKAGE_NAME + ".action_sms_sent";
    
    /** Successful SMS send. */
    private static final int SMS_STATUS_SENT = 0;

    // Native SMS status codes
    private static final int SMS_STATUS_ERROR_GENERIC_FAILURE  = 1;
    private static final int SMS_STATUS_ERROR_NO_SERVICE       = 2;
    private static final int SMS_STATUS_ERROR_NULL_PDU         = 3;
    private static final int SMS_STATUS_ERROR_RADIO_OFF        = 4;
    private static final int SMS_STATUS_ERROR_UNAUTHORIZED     = 5;
    private static final int SMS_STATUS_ERROR_UNKNOWN          = 6;
    private static final int SMS_STATUS_ERROR_NULL_ADDRESS_OR_BODY = 7;
    private static final int SMS_STATUS_ERROR_INVALID_ADDRESS  = 8;
    private static final int SMS_STATUS_ERROR_NO_TELEPHONY     = 9;
    
    /** Reference identifier passed back to native code with each result. */
    long mRef;
    
    /** The number we'll send the message to. */
    String mRecipient;
    
    /** The message we'll send. */
    String mBody;
    
    /**
     * Constructor.
     * 
     * @param ref A unique reference identifier
     * @param recipient The number we'll send the SMS to
     * @param body The text of the SMS we'll send
     */
    public SmsHelper(long ref, String recipient, String body) {
        mRef = ref;
        mRecipient = recipient;
        mBody = body;
    }
    
    /**
     * Sends an SMS.
     * 
     * @param ctx Context used to send the SMS
     */
    public void sendSms(Context ctx) {
        String recipient = mRecipient;
        String body = mBody;
        
        mRecipient = null;
        mBody = null;
        
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            smsresult(mRef, SMS_STATUS_ERROR_NO_TELEPHONY);
            return;
        }
        
        SmsManager manager = SmsManager.getDefault();
 
        try {
            manager.sendTextMessage(
                    recipient,
                    null,
                    body,
                    PendingIntent.getBroadcast(
                            ctx,
                            0, 
                            new Intent(ACTION_SMS_SENT), 0
                    ),
                    null
            );
        }
        catch (IllegalArgumentException e) {  
            smsresult(mRef, SMS_STATUS_ERROR_NULL_ADDRESS_OR_BODY);
        }
        catch(NullPointerException e) {
            smsresult(mRef, SMS_STATUS_ERROR_INVALID_ADDRESS);        
        }
    }
    
    /**
     * Called when the underlying Android SMS transaction has completed.
     * 
     * @param status Result of the SMS send Android request.
     */
    public void onSmsSent(int status) {
        int std_status;

        switch (status) {
            case Activity.RESULT_OK:
                // the operation completed successfully
                std_status = SMS_STATUS_SENT;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                std_status = SMS_STATUS_ERROR_GENERIC_FAILURE;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                std_status = SMS_STATUS_ERROR_RADIO_OFF;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                std_status = SMS_STATUS_ERROR_NULL_PDU;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                std_status = SMS_STATUS_ERROR_NO_SERVICE;
                break;
            case UNAUTHORIZED:
                std_status = SMS_STATUS_ERROR_UNAUTHORIZED;
                break;
            default:
                std_status = SMS_STATUS_ERROR_UNKNOWN;
                break;
        }

        smsresult(mRef, std_status);
    }

    /** JNI stub for native call that passes along SMS operation results. */
    public static native int smsresult(long ref, int status);
}
