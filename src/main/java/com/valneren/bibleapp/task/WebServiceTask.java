/*
 * Runs one WebServiceMethod through a WebServiceClient off the main thread and reports back to a
 * listener. Before running, it asks the listener for a message and shows the shared ProgressWindow
 * only if that message is not blank. After running or on cancel, it closes the window and calls
 * the listener with the task's id. The same method object is passed back, so its results are read
 * from it.
 */
package com.valneren.bibleapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.valneren.bibleapp.requests.WebServiceClient;
import com.valneren.bibleapp.requests.WebServiceMethod;
import com.valneren.bibleapp.ui.ProgressWindow;

public class WebServiceTask extends AsyncTask<WebServiceMethod , Integer, WebServiceMethod>{
	
	private WebServiceTaskListener 	listener 	= null;
	private WebServiceClient 		client 		= null;
	private ProgressDialog  		progress 	= null;
	private Context 				context 	= null;
	/**
	 * Echoed to the listener so one listener can tell apart several tasks it started.
	 */
	private int 					taskid 		= 0;
	
	public WebServiceTask(Context context, WebServiceClient client, int taskid,
			WebServiceTaskListener listener) {
		super();
		this.context = context;	
		this.client  = client;
		this.taskid = taskid;
		this.listener = listener;
	}
	
	public static WebServiceTask createTask(Context context, int taskid, WebServiceClient client, WebServiceTaskListener listener){
		return new WebServiceTask(context, client, taskid, listener);
	}

	@Override
	protected WebServiceMethod doInBackground(WebServiceMethod... params) {
		try {
			if(client != null){
				client.executeMethod(params[0]);
			}			
		} catch (Exception er) {
			er.printStackTrace();
		}		

		return params[0];
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		closeProgressWindow();
		if(listener != null){
			listener.onTaskCancelled(taskid);
		}			
	}

	@Override
	protected void onPostExecute(WebServiceMethod result) {		
		// The progress window closes before the listener runs, so a task that the listener starts
		// can show its own.
		closeProgressWindow();
		if(listener != null){
			listener.onTaskCompleted(taskid, result);
		}
		
		super.onPostExecute(result);
	}

	private void closeProgressWindow() {
		if(ProgressWindow.isShowing()){
			try {
				// Failures while closing are ignored so that the listener callback still runs.
				ProgressWindow.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if(listener != null){
			String msg = listener.onDisplayMessage(taskid);
			// A null or whitespace-only message means no window; if a window is already showing,
			// it is reused rather than opened again.
			if(!ProgressWindow.isShowing() && (msg != null && msg.trim().length() > 0)){
				ProgressWindow.show(context, msg);
			}			
		}	
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {		
		super.onProgressUpdate(values);
	}

	/**
	 * Callbacks that the task invokes around a request: onDisplayMessage before the request runs,
	 * then onTaskCompleted or onTaskCancelled afterward, each with the task's id.
	 */
	public interface WebServiceTaskListener{
		String onDisplayMessage(int taskid);		
		void onTaskCompleted(int taskid, WebServiceMethod method);		
		void onTaskCancelled(int taskid);
	}
}
