/*
 * Sends one SMS through a background AsyncTask while a progress dialog is shown. sendSMS stores
 * the number, text and finish flag in the handler's fields and starts SMSProgressTask.
 * onPreExecute shows the dialog, and doInBackground checks the SIM state and sends only when it is
 * ready. Two broadcast receivers, registered just before sending, report the sent and delivered
 * outcomes as toasts, hide the dialog and unregister themselves. When the finish flag is set, they
 * navigate up to HomeActivity through Utils.upTo.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.app.rcn.R;
import com.app.rcn.views.HomeActivity;

/**
 * Usage:<br><br>
 * SMSHandler smsHandler = new SMSHandler(); <br>
 * smsHandler.sendSMS(activity, getString(R.string.smsMessage), "15550100000"); <br><br>
 * Message Display : <br>
 * Toast == displays error messages status of sms <br> <br>
 * 
 *
 */
public class SMSHandler {

	private String message;
	private String number;
	/**
	 * Used as PendingIntent request codes and incremented per send, so repeated sends on one
	 * handler get distinct codes: the first uses 0, the next 1.
	 */
	private int sendSmsCounter;
	private int deliverCounter;
	/**
	 * Shared with the task: it stays null until the first doInBackground on this handler reaches a
	 * non-null message.
	 */
	private String result;
	
	boolean finishActivity;

	/**
	 * Sends the message and returns to the home screen afterwards.
	 */
	public void   sendSMS(Activity baseContext, String message, String number)
	{
		// Defaults finishActivity to true.
		sendSMS(baseContext, message, number, true);
	}

	public void   sendSMS(Activity baseContext, String message, String number, boolean finishActivity)
	{
		this.finishActivity = finishActivity;
		this.number = number;
		this.message = message;
		(new SMSProgressTask(baseContext)).execute();
	}

	/**
	 * The Class SMSProgressTask.
	 */
	class SMSProgressTask extends AsyncTask<Void , String, String> {

		/** The Progress Dialog. */
		private ProgressDialog pDlg = null;

		/** The m context. */
		private Activity mContext;

		private PendingIntent sentPI,deliveredPI;
		private BroadcastReceiver deliveryBroadcastReceiver,sendingBroadcastReceiver;  


		/**
		 * Instantiates a new smSprogress task.
		 *
		 * @param context
		 *            the context
		 */
		public SMSProgressTask(Activity context) {
			this.mContext = context;
		}

		@Override
		protected String  doInBackground(Void... url) {
			// Only the context and message are checked, not the number. With a null message on a
			// first call, result stays null, and onPostExecute still hides the dialog.
			if(mContext != null && SMSHandler.this.message != null)
			{
				// doInBackground runs off the UI thread, which is why showError posts its toast
				// through runOnUiThread.
				TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// "1" marks no send attempt; only the READY case changes it to "2". SIM states
				// that are not listed keep "1" and show no toast.
				result = "1";
				switch (telephony.getSimState()) {
				case TelephonyManager.SIM_STATE_ABSENT:
					showError("No Sim Found.");
					break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
					showError("Sim Not Ready.");
					break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					showError("Sim Not Ready.");
					break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					showError("Sim Not Ready.");
					break;
				case TelephonyManager.SIM_STATE_READY:
					result="2";
					sendSms(number, message);
					break;
				case TelephonyManager.SIM_STATE_UNKNOWN:
					showError("Sim Not Ready.");
					break;
				}
			}
			else
				showError("Number/Message not set to send.");
			return result;
		}


		/**
		 * sentPI : signals the sending result.
		 * deliveredPI : signals the delivery result.
		 * @param phoneNumber the phone number
		 * @param message the message
		 */
		public void sendSms(String phoneNumber, String message)
		{        
			// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is
			// created.
			sentPI = PendingIntent.getBroadcast(mContext, sendSmsCounter++, new Intent(""), PendingIntent.FLAG_CANCEL_CURRENT); 
			deliveredPI = PendingIntent.getBroadcast(mContext, deliverCounter++, new Intent(""), PendingIntent.FLAG_CANCEL_CURRENT);
			//register receiver & filter
			sendingBroadcastReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Hiding the dialog here matters because onPostExecute leaves it open when a
					// send was attempted.
					hideProgressDialog();
					switch (getResultCode())
					{
					// On success the delivery receiver stays registered to await the delivery
					// report. Every failure branch unregisters it because no report will follow.
					case Activity.RESULT_OK:
						showInfo("Sms Sent");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						unregisterDelivered();
						showError("Generic Failure");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						unregisterDelivered();
						showError(" No service.");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						unregisterDelivered();
						showError(" Null PDU");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						unregisterDelivered();
						showError(" Radio off");
						break;
					default:
						unregisterDelivered();
						showError("Some Problem occurred");
					}
					// Runs after every outcome, so this receiver fires at most once per send.
					unregisterSent();
				} 
			}; 

			deliveryBroadcastReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					hideProgressDialog();
					switch (getResultCode()) {
					case Activity.RESULT_CANCELED:
						showError("SMS delivery error: SMS Canceled");
						break;
					case Activity.RESULT_OK:
						showInfo("SMS Delivered");
						break;
					}
					// Unregistering here means a second delivery broadcast for this send is not
					// handled.
					unregisterDelivered();
					if(finishActivity){
						Utils.upTo(mContext, HomeActivity.class);
					}
				} 
			};


			// Both receivers are registered before sendTextMessage, so the outcome broadcasts
			// cannot arrive before anyone is listening.
			mContext.registerReceiver(sendingBroadcastReceiver, new IntentFilter(""));   
			mContext.registerReceiver(deliveryBroadcastReceiver, new IntentFilter(""));   

			SmsManager smsManager = SmsManager.getDefault();
			// A null service-centre address makes SmsManager use the device's default.
			smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		}

		//---when the SMS has been sent--- 
		private void unregisterSent() {
			mContext.unregisterReceiver(sendingBroadcastReceiver);
		}

		//---when the SMS has been delivered---
		private void unregisterDelivered() {
			// Also navigates up when the flag is set, because a send failure reaches this path
			// without any delivery callback.
			mContext.unregisterReceiver(deliveryBroadcastReceiver);
			if(finishActivity){
				Utils.upTo(mContext, HomeActivity.class);
			}
		}

		/**
		 * Show progress dialog.
		 */
		private void showProgressDialog() {
			CommonProgressDialog.showDialog(mContext, mContext.getResources().getString(R.string.sending));
		}

		private void hideProgressDialog() {
			CommonProgressDialog.dismissDialog();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// show progress dialog here.
			showProgressDialog();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			// For "2" the dialog stays up until the sent or delivery receiver hides it.
			if(result == null || result.equals("1")){
				hideProgressDialog();
			}
		}

		/**
		 * runOnUiThread is used because Toasts must be shown from the UI thread, and this is
		 * called from doInBackground.
		 */
		protected void showError(final String message) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showToast(mContext, message);
				}
			});
		}

		protected void showInfo(final String message) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showToast(mContext, message);
				}
			});
		}
	}
}
