/*
 * Dialog-style update screen. onCreate sizes the window to 85% of the screen width, builds the
 * views, reads the update bundle (location, size, name, md5, version, expv, plus optional
 * function, bugfix and others lists) and shows a summary. Pressing update checks storage and
 * network, disables the close button and posts Md5CheckRunnable to the handler. onUpdate resumes a
 * partial package file or restarts it, then runs a DownloadThread. sendProgressMessage and
 * sendDownloadCount forward counts to the handler, and installPackage hands the finished file to
 * the package installer. The downloading field and ProtectEyesApp's started flag mark an active
 * download; stopDownload and onDestroy clear the started flag.
 */
package com.netease.protecteyes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.log.Logger;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.update.ProgressInfo;
import com.netease.protecteyes.update.UpdateChecker;
import com.netease.protecteyes.util.Util;
import com.netease.protecteyes.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PRISActivityUpdate extends BaseActivity implements View.OnClickListener
{
	private static final String EXTRA_PLUGIN_NAME = "plugin_name";
	private static final String EXTRA_PLUGIN_VER = "plugin_ver";
	private static final String EXTRA_FORCE_UPDATE = "force_update";
	// UI handler states
	private static final int STATE_FAILED = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_CHECKING = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_VERIFYING = 3;
	private static final int STATE_INSTALLING = 4;
	private static final int STATE_DONE = 5;

	// Log tag
	static String LOG_TAG = "UpdateConfirm";
	// Debug flag
	static boolean DEBUG = false;
	// Flag of updating
	static boolean updating = false;
	//Flag of begin of downloading latest packaage
	boolean downloading = false;
	//variable of package name
	String packageName = null;
	//variable of progress info
	ProgressInfo progressInfo = null;
	//variable of application context
	private Context appContext = null;
	//variable of notification manager
	NotificationManager notificationManager = null;
	// variables of update path
	String packagePath;
	// variable of extra bundle
	Bundle updateExtras;
	/**
	 * Created in onCreateDialog for id 1 and reassigned in onPrepareDialog. It is null until that
	 * dialog is first created, which is why its users check for null.
	 */
	ProgressDialog progressDialog;
	
	// views for update page
	private View downloadView;
	/**
	 * These belong to downloadView, which is inflated in initViews but becomes visible only after
	 * showDownloadView swaps it in.
	 */
	private TextView percentText;
	private ProgressBar progressBar;
	
	
	// views for the download-failed page
	private View failedView;
	private TextView failedText;
	
	// views as buttons
	private Button closeButton;
	private Button updateButton;
	// download thread
	private Thread downloadThread;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        
        // Covers API 11 and later. Older versions rely on onTouchEvent, which consumes outside
        // touches instead.
        this.disableFinishOnTouchOutside();
        
        // The activity itself serves as the context for notifications and the pending intent.
        appContext = this;
        
        this.setContentView(R.layout.update_prompt_layout);
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        // For example, a 1080px-wide display gives a 918px window.
        p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85F);    // 85% of the screen width
        getWindow().setAttributes(p);
        
        // The views must exist before showUpdateInfo fills in update_desc.
        this.initViews();
        
        this.notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // read data from intent
        this.readIntentData();
        
        // Draws nothing if readIntentData found no bundle or cleared it, because showUpdateInfo
        // checks updateExtras for null.
        this.showUpdateInfo();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the app-wide started flag on every destroy, as stopDownload does, so the flag set
		// by startDownload does not outlive this screen.
		ProtectEyesApp.getInstance().setStarted(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key stops the download thread only while a download is flagged. The key still
		// reaches super, which handles it as usual.
		if (this.downloading && KeyEvent.KEYCODE_BACK == keyCode)
		{
			this.stopDownload();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public Dialog onCreateDialog(int id)
    {
		
        Dialog dialog = null;
        switch (id)
        {
        // Each error string's resource id doubles as its dialog id, so showDialog(R.string.x)
        // brings up an alert with that message.
        case R.string.download_failed_save:
        case R.string.download_timeout:
        case R.string.download_failed_network:
        case R.string.download_failed_server:
        case R.string.download_failed_file:
        case R.string.download_unavailable:
        case R.string.error_no_sdcard:
        case R.string.error_no_network:
        case R.string.error_no_space:
            dialog = this.buildErrorDialog(id);
            break;
            
        case 1:
            // The horizontal style gives setDownloadDialogProgress a bar to fill.
            progressDialog = new UpdateProgressDialog(this, this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getText(R.string.progress_message));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.progress_cancel),
                    new UpdateCancelListener(this));
            dialog = progressDialog;
            break;

        default:
            break;
        }
        
        return dialog;
    }
	
	private void onEmptyHook(){}
	
	/**
	 * Update downloading progress dialog's content
	 * @param msgid Resource id of content string
	 */
	final void updateDialogMessage(int msgid)
	{
		if (null != progressDialog)
		{
			progressDialog.setMessage(getResources().getText(msgid));
		}
	}//end function updateDialogMessage
	
	
	protected void setDownloadProgressText(int percentValue)
	{
		// Zero or negative values are ignored, so the view keeps its last value. For example, 42
		// shows "42%" and sets the bar to 42.
		if(percentValue > 0)
		{
			this.percentText.setText(percentValue + "%");
			this.progressBar.setProgress(percentValue);
		}
	}//end function setDownloadProgressText
	
	protected void setDownloadDialogProgress(int count)
	{
		// Ignored when the count is zero or less, or before the dialog has been created.
		if(count > 0 && progressDialog != null)
		{
	        progressDialog.setProgress(count);
			if (DEBUG)
			{
				Logger.e(LOG_TAG, "set download dialog progress, count == "+count);
			}
		}
	}//end function setDownloadDialogProgress
	
	final void showDownloadFailedView(int promt)
	{
		this.failedText.setText(R.string.download_failed_text);
		// Replaces the whole content view with failedView at full width. The given argument is not
		// used in the text.
		this.setContentView(this.failedView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}//end function showDownloadFailedView
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case 1:
			// Re-captures the dialog each time it is shown, so progressDialog always refers to the
			// live instance, and resets its message.
			this.progressDialog = (ProgressDialog)dialog;
			this.progressDialog.setMessage(getText(R.string.progress_message));
			break;
			
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	/**
	 * Build an alert dialog for displaying error, according to the resource id
	 * @param errorId error id to specify
	 * @return An alert dialog
	 */
	private Dialog buildErrorDialog(int errorId)
	{
		Dialog dialog = null;

		//build up error message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(errorId))
            .setPositiveButton(getResources().getText(android.R.string.yes), new UpdateExitListener(this));
		dialog = builder.create();

		return dialog;
	}//end function buildErrorDialog()

	/**
	 * Besides stopping the thread, this clears downloading so the update button works again, and
	 * re-enables the close button that onUpdateClicked disabled.
	 */
	final void onDownloadFailed()
	{		
		this.stopDownload();
		downloading = false;
		this.closeButton.setEnabled(true);
	}//end function onDownloadFailed
	
	final void sendProgressMessage(int count, int size)
	{
		// Packs count into arg1 and size into arg2. sendDownloadCount sends -1 as arg2 when no
		// size accompanies the count.
		Message msg = this.handler.obtainMessage(STATE_DOWNLOADING, count, size);
		this.handler.sendMessage(msg);
	}//end function sendProgressMessage
	
	final void sendDownloadCount(int count)
	{
		Message msg = this.handler.obtainMessage(STATE_DOWNLOADING, count, -1);
		this.handler.sendMessage(msg);
		if (DEBUG)
		{
			Logger.e(LOG_TAG, "send message to handler to update download dialog, count == "+count);
		}
	}//end function sendDownloadCount
	
	/**
	 * interrupt only requests a stop. The thread ends early only if it checks its interrupt status
	 * or is blocked in an interruptible call.
	 */
	final void stopDownload()
	{
		ProtectEyesApp.getInstance().setStarted(false);
		if(this.downloadThread != null)
		{
			this.downloadThread.interrupt();
		}
	}

	final void showDownloadView()
	{
		this.setContentView(this.downloadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	final void installPackage()
	{
		// packagePath is null when readIntentData rejected the name or never set it. The screen
		// then closes with a toast instead of installing.
		if (null == this.packagePath)
		{
			ToastUtil.showToast(this, R.string.package_missing, Toast.LENGTH_LONG);
			finish();
			return;
		}
		File file = new File(this.packagePath);
		
		if (!file.exists())
		{
			ToastUtil.showToast(this, R.string.package_missing, Toast.LENGTH_LONG);
			finish();
		}else
		{			
			// The file URI is built by concatenating the path.
			Uri apkuri = Uri.parse("file://"+this.packagePath);
			Intent intent = new Intent(Intent.ACTION_VIEW, apkuri);
			intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
			// NEW_TASK with EXCLUDE_FROM_RECENTS starts the installer in its own task and keeps it
			// out of the recents list.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			this.startActivity(intent);
			// This screen finishes once the installer has been launched.
			finish();
		}
	}
	
	final void onUpdate()
	{
		String downloadurl = updateExtras.getString("location");
		String packageSize = updateExtras.getString("size");
		// Precondition: readIntentData must have set packagePath, or this throws.
		if (TextUtils.isEmpty(this.packagePath))
		{
			throw new RuntimeException("packagePath is null or empty when calling onUpdate()!");
		} else {
			File f = new File(this.packagePath);
			long startSize = 0L;
			// f.length() is 0 when no file exists, and Long.valueOf throws if size is not numeric.
			// With size 5000000: an existing 2000000-byte file needs more than 3000000 bytes free
			// and resumes at 2000000, while a file of 5000000 bytes or more is deleted and
			// restarts at 0.
			if (f.length() >= Long.valueOf(packageSize) ){
				f.delete();
			} else{
				if (hasEnoughSpace(Long.valueOf(packageSize) - f.length()))
				{
					startSize = f.length();						
				} else{
					// Not enough space shows the no-space dialog and returns without starting a
					// download.
					showDialog(R.string.error_no_space);
					return;
				}
			}
			if(DEBUG)
			{				
				Logger.e(LOG_TAG, "be about to update. Size of package to download is: "+packageSize+", old packet size is: "+startSize);
			}
			this.startDownload(
					downloadurl,
					this.packagePath,
					updateExtras.getString("md5"),startSize,
					Long.valueOf(packageSize));
		}
	}

	void showNotification(ProgressInfo progressInfo) 
	{
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the download
		// runs.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.tickerText = getString(R.string.download_ticker, appContext.getText(R.string.app_name));
		
		RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.download_notification);
		notificationView.setTextViewText(R.id.download_title, appContext.getText(R.string.app_name));
		// A total of -1 makes the bar indeterminate.
		notificationView.setProgressBar(R.id.download_progress, progressInfo.getTotal(),
				progressInfo.getProgress(), progressInfo.getTotal() == -1);
		notificationView.setTextViewText(R.id.download_percent, progressInfo.getPercentText());
		notificationView.setImageViewResource(R.id.download_icon, R.drawable.ic_launcher);
		notification.contentView = notificationView;
		
		Intent intent = new Intent();
		intent.setClass(appContext, PRISActivityUpdate.class);
		// Tapping the notification reopens this activity, using request code 0 and no
		// PendingIntent flags.
		notification.contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
		
		// The notification id is the timestamp truncated to an int, so updates carrying the same
		// timestamp replace one entry.
		this.notificationManager.notify((int)progressInfo.getTimestamp(),	notification);
	}
	
	private void startDownload(String url, String path, String md5, long start, long size)
	{
		// The started flag is set before the thread starts. The thread is kept in a field so
		// stopDownload can interrupt it.
		ProtectEyesApp.getInstance().setStarted(true);
		this.downloadThread = new DownloadThread(this, url, path, md5, start, size);
		this.downloadThread.start();
	}
	
	private void readIntentData()
	{
		Intent intent = this.getIntent();
		this.updateExtras = intent.getExtras();
		// With no extras at all, the screen toasts and finishes, and updateExtras stays null.
		if (null == this.updateExtras){
			ToastUtil.showToast(this, R.string.update_info_incomplete, Toast.LENGTH_LONG);
			this.finish();
			return;
		}
		
		// All six keys are required. If any is missing, the bundle is dropped so that
		// showUpdateInfo renders nothing.
		if (!this.updateExtras.containsKey("location") ||
				!this.updateExtras.containsKey("size") ||
				!this.updateExtras.containsKey("name") ||
				!this.updateExtras.containsKey("md5") ||
				!this.updateExtras.containsKey("version") ||
				!this.updateExtras.containsKey("expv")){
			ToastUtil.showToast(this, R.string.update_info_incomplete, Toast.LENGTH_LONG);
			this.updateExtras = null;
			this.finish();
			return;
		}
		
		String pkgname = this.updateExtras.getString("name");
        this.packageName=pkgname;
        
        if (DEBUG)
        {
        	Logger.e(LOG_TAG, "getData: pkgName == "+pkgname);
        }

        File rootDir = new File(UpdateChecker.EXTERNAL_DIR);
        
        if (null == rootDir) 
        {
//				show an error dialog if there is no cache directory
				this.showDialog(R.string.error_no_sdcard);
        } else {
        		// The package path is EXTERNAL_DIR/download/<name>.
        		this.packagePath = rootDir.getPath()+"/download/"+pkgname;
				if (DEBUG)
				{ Logger.e(LOG_TAG, "packagePath=="+this.packagePath); }
				// matches tests the whole string and is case-sensitive. For example, "eyes"
				// becomes "eyes.apk", "eyes.apk" stays unchanged, and "eyes.APK" becomes
				// "eyes.APK.apk".
				if (!this.packagePath.matches(".*\\.apk"))
				{
					this.packagePath = this.packagePath + ".apk";
				}
				// Rejects names that resolve outside the download folder, such as ones containing
				// ".." segments. packagePath is then nulled, so installPackage cannot use it.
				if (!isInsideFolder(new File(rootDir.getPath()+"/download/"), new File(this.packagePath)))
				{
					this.packagePath = null;
					ToastUtil.showToast(this, R.string.update_info_incomplete, Toast.LENGTH_LONG);
					this.finish();
				}
        }
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links. An IOException while
	 * resolving counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				// The trailing separator stops a sibling such as /x/download2/a from matching the
				// base /x/download.
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void showUpdateInfo()
	{
		if (null != this.updateExtras)
		{
			StringBuilder descMsg = new StringBuilder();
			descMsg.append(this.getText(R.string.update_heading)).append("\n\n");
			descMsg.append(this.getText(R.string.update_version));
			String versionStr = this.updateExtras.getString("version");
			if (null != versionStr)
			{
				// Only the text before the first space is kept, followed by "." and expv. For
				// example, "2.1 beta" with expv 3 gives "2.1.3". getInt yields 0 if expv was not
				// stored as an int.
				int spaceIdx = versionStr.indexOf(' ');
				if (spaceIdx < 0) {
					descMsg.append(versionStr).append('.').append(updateExtras.getInt("expv"));
				}
				else
					descMsg.append(versionStr.substring(0, spaceIdx)).append('.').append(updateExtras.getInt("expv"));
			}
			descMsg.append("\n\n");
			
			descMsg.append(this.getText(R.string.update_size))
					.append(Util.formatFileSize(Long.valueOf(this.updateExtras.getString("size")).longValue()));

			// Each optional list adds its heading only when it is present and non-empty.
			if(this.updateExtras.containsKey("function"))
			{
				ArrayList<String> arrayList = this.updateExtras.getStringArrayList("function");
				if (null != arrayList && arrayList.size()>0)
				{
					descMsg.append("\n\n");
					descMsg.append(this.getText(R.string.update_features));
					for(String str : arrayList)
					{
						descMsg.append("\n").append(str);
					}
				}
			}
			if(this.updateExtras.containsKey("bugfix"))
			{
				ArrayList<String> arrayList = this.updateExtras.getStringArrayList("bugfix");
				if (null != arrayList && arrayList.size()>0)
				{
					descMsg.append("\n\n").append(this.getText(R.string.update_fixes));
					for(String str : arrayList)
					{
						descMsg.append("\n").append(str);
					}
				}
			}
			if(this.updateExtras.containsKey("others"))
			{
				ArrayList<String> arrayList = this.updateExtras.getStringArrayList("others");
				if (null != arrayList && arrayList.size()>0)
				{
					descMsg.append("\n\n").append(this.getText(R.string.update_others));
					for(String str : arrayList)
					{
						descMsg.append("\n").append(str);
					}
				}
			}
			
			((TextView)this.findViewById(R.id.update_desc)).setText(descMsg.toString());
		}
	}//end 
	
	private void initViews()
	{
		
		this.closeButton = (Button)this.findViewById(R.id.close_button);
		this.closeButton.setOnClickListener(this);
		
		this.updateButton = (Button)this.findViewById(R.id.update_button);
		this.updateButton.setOnClickListener(this);
		
		// Inflated without attaching to a parent, so each view can later replace the whole content
		// through setContentView.
		this.downloadView = LayoutInflater.from(this).inflate(R.layout.download_view, null,false);
		this.percentText = ((TextView)this.downloadView.findViewById(R.id.percent_text));
		this.progressBar = ((ProgressBar)this.downloadView.findViewById(R.id.progress_bar));
		
		this.failedView = LayoutInflater.from(this).inflate(R.layout.download_failed, null,false);
		this.failedText = (TextView)this.failedView.findViewById(R.id.failed_text);
	}
	
	private void checkExistingPackage()
	{
		if (DEBUG)
		{
			Logger.e(LOG_TAG, "checkExist: packagePath == "+this.packagePath);
		}
		// Posting defers the check until after the current click handling returns.
		this.handler.post(new Md5CheckRunnable(this));
	}
	
	private boolean hasEnoughSpace(long sizeNeeded) 
	{
		    File filePath= new File(Environment.getExternalStorageDirectory().getPath());
		    StatFs statFs= new StatFs(filePath.getPath());
		    long blocSize= statFs.getBlockSize();
		    // Eight blocks are held back. For example, 4096-byte blocks with 1000 available give
		    // 4096*992 = 4063232 bytes, and the needed size must be strictly less than that.
		    long availaBlock= statFs.getAvailableBlocks()-8;
		    return blocSize*availaBlock > sizeNeeded; 
		
	}
	
	final void deletePackage()
	{
		if (!TextUtils.isEmpty(this.packagePath))
		{
			File packageFile = new File(this.packagePath);
			
			// The result of delete is ignored.
			packageFile.delete();
		}
	}
	
	Handler handler = new UpdateHandler(this);
	
	private void onUpdateClicked()
	{
		// Repeat taps during a download are ignored.
		if (this.downloading)
		{
			return;//Dialog is shown yet.
		}
		
		
//		checking SD-card to find if it is detected
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			this.showDialog(R.string.error_no_sdcard);
		}
		else if (!UpdateChecker.isNetworkAvailable(this))
		{
			this.showDialog(R.string.error_no_network);
		}
		else
		{
			if (null != this.closeButton)
			{
				this.closeButton.setEnabled(false);
			}
			this.downloading = true;//Dialog is showing.
			this.checkExistingPackage();
		}
	}//end function onUpdateClicked

	boolean checkMd5(String packageLocalPath, String MD5Value){
		boolean flag=false;
		// Returns false for an empty path, a null expected value or a missing file.
		if(TextUtils.isEmpty(packageLocalPath)||MD5Value==null)return flag;
		File file ;
		FileInputStream in=null;
		file= new File(packageLocalPath);
		try{
			in= new FileInputStream(file);
		}catch(FileNotFoundException f){
			Logger.e(LOG_TAG, "file not exist at "+packageLocalPath);
			return flag;
		}
		// The computed digest goes through stripLeadingZeros before an exact, case-sensitive
		// string comparison. The expected value must therefore be in that same form.
		String computedMd5= UpdateChecker.stripLeadingZeros(UpdateChecker.computeMd5(in));
		if(DEBUG)Logger.e(LOG_TAG, "computed-md5=="+computedMd5);
		if(computedMd5.equals(MD5Value)){
				flag=true;
			}
		// The stream is closed after the comparison. A failed close is logged and does not change
		// the result.
		try {
			in.close();
			in=null;
		} catch (IOException e) {
			Logger.f(LOG_TAG, "failed to close file input stream of file "+packageLocalPath);
			e.printStackTrace();
		}
		return flag;
	}
	
	@Override
	public void onClick(View view)
	{
        switch (view.getId()) {
        case R.id.update_button:
        	onUpdateClicked();
            break;
        case R.id.close_button:
        	finish();
        	break;

        default:
            break;
        }
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event){
        // Below API 11 there is no setFinishOnTouchOutside, so a down event outside the window is
        // consumed here.
        if (Build.VERSION.SDK_INT < 11) {

            final int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchOutside(this, event)) {
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }
	
	private boolean isTouchOutside(Activity activity, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        View decor = activity.getWindow().getDecorView();
        // Coordinates are relative to the window, with a slop margin on every side. For example,
        // with slop 16 and width 900, x = -20 counts as outside while x = 910 counts as inside.
        return (x < -slop) || (y < -slop) || (x > (decor.getWidth()+slop))
                || (y > (decor.getHeight()+slop));
    }
	
	public static void startForceUpdate(Context context, String name, int ver) {
        Intent intent = new Intent(context, PRISActivityUpdate.class);
        // Puts only the force_update, plugin_name and plugin_ver extras.
        intent.putExtra(EXTRA_FORCE_UPDATE, true);
        intent.putExtra(EXTRA_PLUGIN_NAME, name);
        intent.putExtra(EXTRA_PLUGIN_VER, ver);
        context.startActivity(intent);
    }

	/**
	 * The bundle must hold the six keys that readIntentData checks. No NEW_TASK flag is added, so
	 * the context should be an activity.
	 */
	public static void startWithExtras(Context context, Bundle bundle) {
        Intent intent = new Intent(context, PRISActivityUpdate.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @TargetApi(11)
    private void disableFinishOnTouchOutside() {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        this.setFinishOnTouchOutside(false);
    }
}
