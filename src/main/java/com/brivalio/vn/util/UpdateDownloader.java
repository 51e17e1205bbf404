/*
 * Downloads a file from a URL on a background AsyncTask and shows a non-cancellable progress
 * dialog with a percentage. When the download ends it hands the saved file to the package
 * installer. The apkPath field carries the outcome from the background step to handleResult: it is
 * set to the saved path when writing starts and reset to null if an exception is thrown. Before
 * each download, every plain file in the target folder is deleted. A failure shows an error dialog
 * whose OK button finishes the activity.
 */
package com.brivalio.vn.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class UpdateDownloader {
	private Activity activity;
	private String apkPath;
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressText;
	
	
	public UpdateDownloader(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Called from onPreExecute on the UI thread. It saves the bar and text views that
	 * updateProgress writes to. requestWindowFeature has to come before setContentView.
	 */
	private void showProgressDialog(){
		progressDialog = new Dialog(activity);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setCancelable(false);
	    progressDialog.setContentView(R.layout.layout_progressbar);
	 
	    progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
	    progressText = ((TextView) progressDialog.findViewById(R.id.textCurrentProgress));
	    
	    progressDialog.show();
	}
	
	@SuppressWarnings("unchecked")
	public void downloadUpdate(String url){
		if(url != null && !url.trim().isEmpty()){
			new AsyncTask() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgressDialog();
				}



				@Override
				protected void onProgressUpdate(Object[] values) {
					updateProgress((String[]) values);
				}



				@Override
				protected Object doInBackground(Object[] params) {
					return downloadFile((String[]) params);
				}


				protected void onPostExecute(Object result) {
					handleResult((String) result);
				 }

				// The file name is the last "/" segment of the URL, so ".../files/app.apk" is
				// saved as app.apk.
				protected String downloadFile(String... params) {
					try {
						// From Android 7 the installer reads the package through FileProvider, so it stays in the app's own cache
						File saveDir = new File((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getCacheDir() : Environment.getExternalStorageDirectory()).getAbsolutePath() + "/" + "brivalio" + "/");
			            String fileUrl = params[0];
			            String[] fileUrlComponents = fileUrl.split("/");
			            String fileName = fileUrlComponents[fileUrlComponents.length - 1];//LAST WORD
			            // Only plain files are deleted; subfolders are left alone.
			            if (!saveDir.exists()) {
			            	saveDir.mkdirs();
			            } else {
			                File[] files = saveDir.listFiles();
			                if (files != null) {
			                    for (int i = 0; i < files.length; i++) {
			                        File f = files[i];
			                        if(f.isFile()) {
			                        	f.delete();
			                        }
			                    }
			                }
			            }
			            
						URL url = new URL(params[0]);
						HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
						urlc.setRequestMethod("GET");
						urlc.setRequestProperty("Accept-Encoding", "utf-8");
						urlc.setDoOutput(false);
						urlc.connect();
						// Only a 200 response is written. Any other status skips writing and
						// leaves apkPath as it was.
						if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputstream = new BufferedInputStream(urlc.getInputStream(), 8192);
							int lengthFile = urlc.getContentLength();
							// Fall back to a fixed size when the server sends no content length
							lengthFile = lengthFile <= 0?12667037:lengthFile;
							// Set before any bytes are written; if writing throws, the catch
							// clears it.
							apkPath = saveDir + "/" + fileName;
							OutputStream output = new FileOutputStream(apkPath);
							byte data[] = new byte[1024];
							long total = 0;
							int count;
							while ((count = inputstream.read(data)) != -1) {
								total += count;
								// Uses long arithmetic: 5,000,000 of 12,500,000 bytes gives 40. A
								// progress update is published for every read of up to 1024 bytes.
								String inPercentage = "" + ((total*100) / lengthFile);
								publishProgress(new String[]{inPercentage});
								output.write(data, 0, count);
							}
							output.flush();
							output.close();
							inputstream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						apkPath = null;
					}
					// Always returns null; the result travels through apkPath instead.
					return null;
				}

				// Runs on the UI thread and switches the bar out of indeterminate mode before
				// setting the value.
				protected void updateProgress(String... progress) {
					progressBar.setIndeterminate(false);
					progressBar.setProgress(Integer.parseInt(progress[0]));
					String content = Integer.parseInt(progress[0])+"%";
					progressText.setText(content);
				}

				// Code 300 means no path was recorded, and code 301 means the recorded file is
				// missing; otherwise the installer is launched.
				protected void handleResult(String result ) {
					progressDialog.dismiss();
					if(apkPath == null || apkPath.trim().isEmpty()){
						showErrorDialog("(300) Xảy ra lỗi trong quá trình tải bản cập nhật. Vui lòng thử lại hoặc thông báo cho chúng tôi.");
					}else{
						File apkFile = new File(apkPath);
						if(!apkFile.exists()){
							showErrorDialog("(301) Xảy ra lỗi trong quá trình tải bản cập nhật. Vui lòng thử lại hoặc thông báo cho chúng tôi.");
						}else{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// From Android 7 the file is shared as a content URI through the
							// FileProvider registered as the package name plus ".fileprovider".
							// The read-permission flag lets the installer open it. Older versions
							// pass a plain file URI.
							intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile)
									: Uri.fromFile(apkFile), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
						}
						
						
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		}
		
	}
	
	/**
	 * The message is rendered as HTML. The dialog cannot be cancelled, and its OK button finishes
	 * the activity.
	 */
	private void showErrorDialog(String msg) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.notification));
		builder.setMessage(HtmlUtils.fromHtml(msg));
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}
}
