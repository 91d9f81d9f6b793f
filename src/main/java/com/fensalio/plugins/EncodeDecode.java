/*
 * Connects the web layer of a Cordova app to Android services through one plugin whose execute
 * method picks a branch by action name. The branches cover calls to a fixed server endpoint, file
 * downloads and image uploads, saved preferences, location and device id, runtime permissions,
 * contact picking, fingerprint prompts, screenshots and email intents. Long-running branches first
 * send NO_RESULT with keepCallback, then finish on the Cordova thread pool and answer through the
 * same callback. Server calls share the session cookie kept in SplashForm.mCookie. Contact and
 * permission results come back through onActivityResult and onRequestPermissionResult, using the
 * callback stored in mCallbackContext. The restart action clears the active flag, after which
 * execute refuses every action.
 */
package com.fensalio.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fensalio.cordova.BuiltInLogger2;
import com.fensalio.cordova.HttpRequest;
import com.fensalio.cordova.LocationFixDetector;
import com.fensalio.cordova.FensaLioNameValuePair;
import com.fensalio.cordova.SplashForm;
import com.fensalio.cordova.Utils;
import com.fensalio.cryptlib.Base64Encoder;
import com.fensalio.plugins.fp.FingerPrintHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance serves every action for its web view, so its fields are shared by all calls and by
 * the thread-pool tasks those calls start.
 */
public class EncodeDecode extends CordovaPlugin {

	/**
	 * Request code given to cordova.requestPermissions; onRequestPermissionResult acts only on
	 * this code and ignores any other.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 110;

	/**
	 * Request code for the contact picker; onActivityResult handles only this code itself and
	 * passes every other code to the superclass.
	 */
	private static final int REQ_PICK_CONTACT = 1001;
	private static final int TEXT_TO_SPEECH_CODE = 1005;
	private final int REQUEST_VOICE_REC = 1003;

	/**
	 * Preferences key that unReadMessages reads and then resets to "0".
	 */
	public static final String UNREAD_MESSAGE_KEY = "unread_message_count";
	private static final int CHECK_TYPE_CONSUMER = 1;
	private static final int CHECK_TYPE_BUSINESS = 2;

	/**
	 * Names looked up in the external cache directory by doUpload4; the two TIFF files are added
	 * to the zip only when IS_BB is false.
	 */
	public static final String WHITE_FRONT_FILE = "front_white.tiff";
	public static final String WHITE_BACK_FILE = "back_white.tiff";
	public static final String COLOR_FRONT_FILE = "front.jpg";
	public static final String COLOR_BACK_FILE = "back.jpg";

	/**
	 * Chooses "&appType=bberry" over "&appType=android" in request strings, and limits doUpload4
	 * to the two colour images.
	 */
	private boolean IS_BB = false;
	/**
	 * Set by initialize and cleared by restart; while false, execute returns false for every
	 * action and the encode task skips its error callback.
	 */
	private boolean active;
	/**
	 * Created on first use by fpAuthenticate or fpSupported and then reused for later calls.
	 */
	private FingerPrintHelper mFpHelper = null;
	/**
	 * Holds the texts loaded by setupLanguagePack; they are handed to the fingerprint helper at
	 * each authentication.
	 */
	private Properties mLanguagePack = new Properties();
	/**
	 * Callback for the one pending contact pick or permission request; starting another such
	 * action replaces it, so the earlier caller is never answered.
	 */
	private CallbackContext mCallbackContext = null;

	public EncodeDecode() {

		// The os.name system property is checked once per instance; a value containing "qnx" marks
		// the platform for the rest of the plugin's life.
		String osName = System.getProperty("os.name");
		if (osName != null && osName.contains("qnx")) {
			IS_BB = true;
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		active = true;
	}

	private void saveParameter(String key, String value) {
		saveParameter(this.cordova.getActivity(), key, value);
	}

	private String getParameter(String key) {
		return getParameter(this.cordova.getActivity(), key);
	}

	/**
	 * Writes to the private "apps_params" preferences file; commit writes synchronously, so the
	 * value is stored before execute sends its reply.
	 */
	public static void saveParameter(Context ctx, String key, String value) {
		SharedPreferences settings = ctx.getSharedPreferences("apps_params", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * A missing key yields "", so callers can compare the result as a string without a null check.
	 */
	public static String getParameter(Context ctx, String key) {
		SharedPreferences settings = ctx.getSharedPreferences("apps_params", Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}

	/**
	 * Replaces the whole pack: for input "ok=OK#cancel=Cancel" the map ends with two entries, and
	 * a piece with no '=' adds nothing.
	 */
	private void updateLanguagePack(String pack) {
		mLanguagePack.clear();
		String[] items = Utils.split(pack, "#");
		for (int i = 0; i < items.length; i++) {
			String[] item = Utils.split(items[i], '=');
			if (item.length > 1) {
				mLanguagePack.put(item[0], item[1]);
			}
		}
	}

	/**
	 * Returns the package's versionName, or "" when the lookup throws.
	 */
	private String getAppVersion() {
		String versName = "";

		final PackageManager packageManager = cordova.getActivity().getPackageManager();
		final String packageName = cordova.getActivity().getPackageName();

		try {
			versName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (Exception e) {
			// do nothing
		}
		return versName;
	}

	/**
	 * Returns false for an unknown action or an inactive plugin, so Cordova reports the action as
	 * invalid; an exception in any branch is caught below, sent as an error, and the call still
	 * returns true.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String data = "";

		try {
			if (!active) {
				return false;
			}
			// The first argument, read as a string, is the main input for most branches; it stays
			// "" when no arguments are passed.
			if (args.length() > 0) {
				data = args.getString(0);
			}
			if ("getServerAddress".equals(action)) {
                callbackContext.success("https://mobile.bank.example/bank/mobileAction.do?bankId=220");
                return true;
			} else if ("unReadMessages".equals(action)) {
                // Read-and-clear: the caller gets 1 only when "1" is stored, and the stored value
                // is then set to "0" so the next call returns 0.
                String unreadCount = getParameter(UNREAD_MESSAGE_KEY);
                callbackContext.success(unreadCount.equalsIgnoreCase("1") ? 1 : 0);
                saveParameter(UNREAD_MESSAGE_KEY, "0");
			} else if ("registrationID".equals(action)) {
                callbackContext.success(getParameter("registration_id"));
			} else if ("appVersion".equals(action)) {
                callbackContext.success(getAppVersion());
                return true;
			} else if ("saveParameter".equals(action)) {
				// Takes the key and value from the first two arguments rather than from data.
				saveParameter(args.getString(0), args.getString(1));
                callbackContext.success("");
			} else if ("getParameter".equals(action)) {
                callbackContext.success(getParameter(args.getString(0)));

			} else if ("fpAuthenticate".equals(action)) {
				if (mFpHelper == null) {
					mFpHelper = new FingerPrintHelper(cordova.getActivity());
				}
				// Authentication must start on the UI thread; its outcome arrives later through
				// callbackContext, so the NO_RESULT sent below keeps the JavaScript callback open.
				cordova.getActivity().runOnUiThread(new Runnable() {

					// Start authentication on UI thread
					@Override
					public void run() {
						mFpHelper.authenticate(callbackContext, mLanguagePack);
					}
				});
				 PluginResult pluginResult = new PluginResult(
				 PluginResult.Status.NO_RESULT);
				 pluginResult.setKeepCallback(true);
				 callbackContext.sendPluginResult(pluginResult);
				return true;
			} else if ("fpSupported".equals(action)) {
				// Any Throwable raised while creating or querying the helper is reported as 0,
				// meaning not supported, rather than as an error.
				try {
					if (mFpHelper == null) {
						mFpHelper = new FingerPrintHelper(cordova.getActivity());
					}
					callbackContext.success(mFpHelper.isSupported() ? 1 : 0);
				} catch (Throwable t) {
					t.printStackTrace();
                    callbackContext.success(0);
				}
                return true;
			} else if ("setupLanguagePack".equals(action)) {
				updateLanguagePack(data);
                callbackContext.success();
			} else if ("pickContact".equals(action)) {
				// Stored so onActivityResult can answer once the picker closes.
				mCallbackContext = callbackContext;
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// If cordova is null no picker starts and the callback is left open with
				// NO_RESULT.
				if (cordova != null) {
					cordova.startActivityForResult(this, contactPickerIntent, REQ_PICK_CONTACT);
				}
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				return true;
			} else if ("opencalendar".equals(action)) {
				// Opens the system calendar editor with the event title prefilled from data.
				Intent calIntent = new Intent(Intent.ACTION_EDIT);
				calIntent.setType("vnd.android.cursor.item/event");
				calIntent.putExtra(Events.TITLE, data);
				cordova.getActivity().startActivity(calIntent);
			} else if ("encode".equals(action)) {

				// NO_RESULT is sent before any work so the callback stays open for the thread-pool
				// result.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);

				// For data "a=1" the request becomes
				// "a=1&srcPos=<lat,lon>&encrypted=true&deviceId=<id>&appType=android"; a caller
				// that already supplies srcPos keeps its own value.
				StringBuilder builder = new StringBuilder(data);
				if (data.indexOf("&srcPos=") == -1) {
					builder.append("&srcPos=");
					builder.append(getGPSLocations(cordova.getActivity(), false));
				}
				final StringBuilder full_request = builder.append("&encrypted=true").append("&deviceId=")
						.append(getDeviceID(cordova.getActivity())).append(!IS_BB ? "&appType=android" : "&appType=bberry");

				this.cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// An optional second argument names a file to send with the request;
							// doCallServer uploads it only if it exists.
							File file = args.length() > 1 ? new File(args.getString(1)) : null;
							String result = doCallServer(full_request.toString(), file);
                            callbackContext.success(result);
						} catch (Throwable err) {
							addErrLog("", err);
							// After restart has cleared active, failures are logged but not
							// reported to the web layer.
							if (active) {
                                callbackContext.error(err.getMessage());
							}
						}
					}
				});
                return true;
			} else if ("newSession".equals(action)) {
				this.cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The version sent to SplashForm.getSession falls back to "0" when the
							// package lookup fails.
							String ver = "0";
							try {
								PackageInfo pInfo = cordova.getActivity().getPackageManager()
										.getPackageInfo(cordova.getActivity().getPackageName(), 0);
								ver = pInfo.versionName;
							} catch (Exception e) {

							}
							SplashForm.getSession(ver);
                            callbackContext.success("");
						} catch (Exception e) {
							addErrLog("", e);
                            callbackContext.error(e.getMessage());
						}
					}
				});
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
                return true;
			} else if ("getGPSLocation".equals(action)) {
                // Any non-empty data asks for the detailed form with accuracy, time and provider.
                callbackContext.success(getGPSLocations(cordova.getActivity(), data.length() > 0));
			} else if ("decode".equals(action)) {
                // Returns data after encoding and decoding it with the platform default charset.
                callbackContext.success(new String(data.getBytes()));
			} else if ("checkLocationProviders".equals(action)) {
				if (checkLocation(cordova.getActivity())) {
                    callbackContext.success("OK");
				} else {
                    callbackContext.error("ERROR");
				}
			} else if ("getsess".equals(action)) {
                // Returns the session cookie that every HTTP call in this plugin sends.
                callbackContext.success(SplashForm.mCookie);
			} else if ("setlogging".equals(action)) {
				// Only the exact string "y" turns logging on; addLog and addErrLog check this flag
				// first.
				SplashForm.mDoLog = data.equals("y");
                callbackContext.success("");
			} else if ("open_pdf".equals(action)) {
				if (!data.startsWith("http://") && !data.startsWith("https://")) {
					data = "http://" + data;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				cordova.getActivity().startActivity(browserIntent);
				callbackContext.success("");
			} else if ("clearLogs".equals(action)) {
				BuiltInLogger2.clearLogs(cordova.getActivity(), false);
                callbackContext.success("");
			} else if ("sendLogFiles".equals(action)) {
				// Arguments are passed through in order: a string, then two booleans.
				BuiltInLogger2.sendLogFiles(cordova.getActivity(), args.getString(0), args.getBoolean(1), args.getBoolean(2));
                callbackContext.success("");
			} else if ("restart".equals(action)) {

				// Success is sent before the activity finishes so the web layer gets its answer; a
				// second restart while inactive only answers.
				try {
					if (!active) {
                        callbackContext.success("");
                        return true;
					}
                    callbackContext.success("");
					active = false;
					cordova.getActivity().startActivity(new Intent(cordova.getActivity(), SplashForm.class));
					cordova.getActivity().finish();
				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.success("");
				}
			} else if ("saveFile".equals(action)) {
				Utils.saveLocal(cordova.getActivity(), data, args.getString(1));
                callbackContext.success("");
			} else if ("getFileAsBase64".equals(action)) {
				// Arguments are the image URI, target width, target height and JPEG quality; a
				// null result from getFileAsBase64 becomes an error with an empty message.
				String base64 = getFileAsBase64(args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3));
				if (base64 != null) {
                    callbackContext.success(base64);
				} else {
                    callbackContext.error("");
				}
			} else if ("loadFile".equals(action)) {
                callbackContext.success(Utils.readLocal(cordova.getActivity(), data));
			} else if ("saveScreenshot".equals(action)) {

				try {
					// Saves the screenshot only; the email-related parameters are null because
					// doEmail is false.
					String value = takeScreenshot(false, null, null, null, null);
					if (value != null) {
                        callbackContext.success(value);
					} else {
                        callbackContext.error("");
					}
				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}

			} else if ("mailScreenshot".equals(action)) {
				try {
					// Arguments are subject, message body, recipient and name/value params
					// appended to the body.
					String value = takeScreenshot(true, args.getString(0), args.getString(1), args.getString(2), args.getString(3));
					if (value != null) {
                        callbackContext.success(value);
					} else {
                        callbackContext.error("");
					}
				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}
			} else if ("mailReceipt".equals(action)) {
				try {
					String title = args.getString(0);
					String message = args.getString(1);
					String email = args.getString(2);
					String params = args.getString(3);

					// The receipt body is the message followed by the params as tab-separated
					// lines, sent without an attachment.
					String text = getMailMessage(message, params);
					sendAsEmail(null, title, text, email);
                    callbackContext.success("");
				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}
			} else if ("doNewUpload".equals(action)) {
				try {
					final String frontUri = args.getString(0);
					final String backUri = args.getString(1);
					// The size limit arrives in kilobytes; doNewUpload converts it to bytes.
					final int size_limits = args.getInt(2);

					this.cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							try {
								String result = doNewUpload(frontUri, backUri, size_limits);
                                callbackContext.success(result);
							} catch (Exception e) {
								addErrLog("", e);
								callbackContext.error(e.getMessage());
							}
						}
					});

					PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);

				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}
			} else if ("doUpload4".equals(action)) {
				try {
					this.cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							String uuid = "";
							// The upload id is an optional fourth argument and stays "" when fewer
							// are given.
							if (args.length() >= 4) {
								uuid = args.optString(3);
							}
							try {
								File[] files = null;
								if (IS_BB) {
									files = new File[2];
									files[0] = new File(getTempDirectoryPath(), EncodeDecode.COLOR_FRONT_FILE);
									files[1] = new File(getTempDirectoryPath(), EncodeDecode.COLOR_BACK_FILE);
								} else {
									files = new File[4];
									files[0] = new File(getTempDirectoryPath(), EncodeDecode.COLOR_FRONT_FILE);
									files[1] = new File(getTempDirectoryPath(), EncodeDecode.COLOR_BACK_FILE);
									files[2] = new File(getTempDirectoryPath(), EncodeDecode.WHITE_FRONT_FILE);
									files[3] = new File(getTempDirectoryPath(), EncodeDecode.WHITE_BACK_FILE);
								}
								// The zip is built in the external cache directory and deleted
								// once the upload returns; a failure in that delete is ignored.
								File zipFile = new File(getTempDirectoryPath(), "my.zip");
								zipFile = Utils.zipFiles(zipFile, files);
								String result = doZipUpload(zipFile, uuid);
								try {
									zipFile.delete();
								} catch (Exception e2) {
								}
								callbackContext.success(result);
							} catch (Exception e) {
								addErrLog("", e);
								callbackContext.error(e.getMessage());
							}
						}
					});

					PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);

				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}
			} else if ("getDeviceInfoParams".equalsIgnoreCase(action)) {
				// The one-argument URLEncoder.encode uses the platform default charset, giving for
				// example "platformType=Pixel+7%2C+Google&osVersion=14".
				String params = "platformType=" + URLEncoder.encode(Build.MODEL + ", " + Build.MANUFACTURER) + "&osVersion="
						+ URLEncoder.encode(Build.VERSION.RELEASE);
				callbackContext.success(params);
			} else if ("getFile".equals(action)) {
				// The optional second argument is used as the file extension, "pdf" by default.
				String result = "pdf";
				if (args.length() > 1) {
					result = args.getString(1);
				}
				final String fileType = result;
				StringBuilder tmpBuilder = new StringBuilder(data);
				if (data.indexOf("&srcPos=") == -1) {
					tmpBuilder.append("&srcPos=");
					tmpBuilder.append(getGPSLocations(cordova.getActivity(), false));
				}
				final StringBuilder full_request = tmpBuilder.append("&encrypted=true").append("&deviceId=")
						.append(getDeviceID(cordova.getActivity())).append(!IS_BB ? "&appType=android" : "&appType=bberry");

				this.cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							String url = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
							// The download uses the same endpoint as encode, and the raw response
							// bytes are written to the file unchanged.
							byte[] resp = HttpRequest
									.sendRequest(url, full_request.toString(), SplashForm.mCookie).mRespData;
							String fileName = "statements." + fileType;
							final File filesDir = cordova.getActivity().getFilesDir();
							final File file = new File(filesDir, fileName);
							String dirPath = filesDir.getCanonicalPath() + File.separator;
							// A file type that resolves outside the files directory, such as one
							// containing "/../", is rejected before anything is written.
							if (!file.getCanonicalPath().startsWith(dirPath)) {
								throw new IOException("Invalid file type: " + fileType);
							}
							// Any earlier download of the same type is replaced.
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();

							//write the bytes in file
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(resp);
							} finally {
								fos.close();
							}

							// The path is sent before the notification is posted, so the caller
							// gets the file even if posting the notification fails.
							callbackContext.success(file.getAbsolutePath());

							generateNotification(file, fileType);

						} catch (Exception e) {
							addErrLog("unable to decrypt\n", e);
							callbackContext.error(e.getMessage());
						}
					}

				});

				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				return true;
			} else if ("doFileUplodP".equals(action)) {
				try {
					final String params = args.getString(0);
					final String imgUri = args.getString(1);
					// The limit arrives in kilobytes: 500 becomes 512000 bytes for resizeImage.
					final long limits = args.getInt(2) * 1024;

					final StringBuilder full_url = new StringBuilder(
							"https://mobile.bank.example/bank/mobileAction.do?bankId=220");
					// Unlike encode, location, device id and app type go into the URL here, and
					// the form fields come from params.
					full_url.append("&srcPos=").append(getGPSLocations(cordova.getActivity(), false))
							.append("&deviceId=").append(getDeviceID(cordova.getActivity()))
							.append(!IS_BB ? "&appType=android" : "&appType=bberry");

					this.cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							try {
								// The content URI is resolved to a file path before resizing,
								// because resizeImage works on File objects.
								String filePath = FileHelper.getRealPath(imgUri, cordova);
								HashMap<String, String> fields = FensaLioNameValuePair.parseMap(params);
								byte[] bdata = HttpRequest.doFileUplodP(full_url.toString(), SplashForm.mCookie,
										resizeImage(new File(filePath), limits, false), "image/jpeg", fields);

								String data = new String(bdata);

								addLog("response:\n" + data);
								callbackContext.success(data);
							} catch (Exception e) {
								addErrLog("", e);
								callbackContext.error(e.getMessage());
							}
						}
					});

					PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);

				} catch (Exception e) {
					addErrLog("", e);
                    callbackContext.error(e.getMessage());
				}
			} else if ("getStartupError".equals(action)) {
                callbackContext.success(SplashForm.mLastError);
			} else if ("getExtraParams".equals(action)) {
                // Answers "deviceId,lat,lon", or a trailing comma only when no location is
                // available.
                callbackContext.success(getDeviceID(cordova.getActivity()) + "," + getGPSLocations(cordova.getActivity(), false));
			} else if ("checkPermissions".equals(action)) {
				mCallbackContext = callbackContext;
				// Every argument is one permission name, and the results keep the same order.
				String[] permissions = new String[args.length()];
				for (int i = 0; i < permissions.length; ++i) {
					permissions[i] = args.getString(i);
				}
				checkPermissions(permissions);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else if ("requestPermissions".equals(action)) {
				mCallbackContext = callbackContext;
				String[] permissions = new String[args.length()];
				for (int i = 0; i < permissions.length; ++i) {
					permissions[i] = args.getString(i);
				}
				requestPermissions(permissions);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else {
				return false;
			}
		} catch (Exception e) {
			addErrLog("", e);
            callbackContext.error(e.getMessage());
		}
		return true;
	}

	/**
	 * Posts a notification whose tap opens a chooser for the downloaded file, shared through a
	 * content URI with read permission granted.
	 */
	private void generateNotification(File destinationFile, String fileType) {
		Uri uri = Utils.getSharedUri(cordova.getActivity(), destinationFile);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		viewIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Any type other than pdf is labelled text/csv; for pdf only the data URI is set and the
		// viewer works out the type.
		if (!fileType.equalsIgnoreCase("pdf")) {
			viewIntent.setDataAndType(uri, "text/csv");
		} else {
			viewIntent.setData(uri);
		}
		Intent chooser = Intent.createChooser(viewIntent, "Select");
		// Request code 1 and notification id 1 never change, so each new download replaces the
		// previous notification and its intent.
		PendingIntent pIntent = PendingIntent.getActivity(cordova.getActivity(),
				1, chooser, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notifyManager = (NotificationManager) cordova.getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title is the app's label resource, read from the application info.
		String displayName = cordova.getActivity().getResources().getString(cordova.getActivity().getApplicationInfo().labelRes);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(cordova.getActivity());
		builder.setSmallIcon(cordova.getActivity().getApplicationInfo().icon)
				.setContentTitle(displayName)
				.setContentText("Download Complete")
				.setContentIntent(pIntent)
				.setAutoCancel(true);
		Notification notification = builder.build();
		notifyManager.notify(1, notification);
	}

	/**
	 * Synchronized on the plugin, so concurrent encode tasks from the thread pool reach the server
	 * one at a time.
	 */
	private synchronized String doCallServer(String requestBody, File file) throws Exception {
		byte[] data = null;

		String url = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
		try {
			// When an existing file is given, it is uploaded together with the request body;
			// otherwise a plain request is sent.
			data = (file != null && file.exists())
					? HttpRequest.doFileUpload(url, file, requestBody, SplashForm.mCookie) : HttpRequest.sendSimpleRequest(url, requestBody,
					SplashForm.mCookie).mRespData;

		} catch (Throwable e) {

			addLog("Got the error in request:" + e.toString());
			BuiltInLogger2.addErr(cordova.getActivity(), e);
		}
		// Transport errors are logged and swallowed above, so a null body is what turns them into
		// this single generic exception.
		if (data == null) {
			throw new Exception("Problem occurred, please check your network connection or contact support");
		}
		return new String(data);
	}

	/**
	 * Created only once location permission is granted; until then each call checks the permission
	 * again.
	 */
	LocationFixDetector mLocsHelper;

	/**
	 * Returns "" when there is no permission or no fix, "lat,lon" normally, and
	 * "lat,lon#accuracy#time#provider" when details is true.
	 */
	@SuppressWarnings("deprecation")
	public String getGPSLocations(Context ctx, boolean details) {
		StringBuilder result = new StringBuilder();

		if (mLocsHelper == null) {
			if (Build.VERSION.SDK_INT < 23) {
				mLocsHelper = new LocationFixDetector();
			} else {
				// From API 23 both coarse and fine location must be granted before the helper is
				// created.
				if (cordova.getActivity().checkSelfPermission(
						android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& cordova.getActivity().checkSelfPermission(
						android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					mLocsHelper = new LocationFixDetector();
				}
			}
		}
		if (mLocsHelper == null) {
			return result.toString();
		}
		@SuppressLint("MissingPermission") Location location = mLocsHelper.getBestLocation(cordova.getActivity());
		if (location == null) {
			return result.toString();
		}
		result.append(location.getLatitude());
		result.append(",");
		result.append(location.getLongitude());
		if (details) {
			// With details on, a fix might read "52.1,4.3#12.0#1700000000000#gps": accuracy in
			// metres, time in epoch milliseconds, then the provider name.
			result.append("#");
			result.append(location.getAccuracy());
			result.append("#");
			result.append(location.getTime());
			result.append("#");
			result.append(location.getProvider());
		}
		return result.toString();
	}

	/**
	 * True when at least one enabled provider exists; any exception, including a missing location
	 * service, gives false.
	 */
	public static boolean checkLocation(Context ctx) {
		try {
			LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// check valid location provider
			List<String> providers = locationManager.getProviders(true);
			return providers.size() > 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Tries the telephony device id first, since that call can throw or return null on newer
	 * systems, and then falls back to the secure ANDROID_ID setting.
	 */
	public static String getDeviceID(Context ctx) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String result = telephonyManager.getDeviceId();
			if (result != null) {
				return result;
			}
		} catch (Exception e) {
		}
		try {
			String id = "" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id != null) {
				return id;
			}
		} catch (Exception e) {
		}
		return Settings.Secure.ANDROID_ID;
	}

	/**
	 * Writes to logcat and to the built-in log only while SplashForm.mDoLog is on.
	 */
	void addLog(String data) {
		if (!SplashForm.mDoLog) {
			return;
		}
		Log.d("EncodeDecode", data);
		BuiltInLogger2.addLog(cordova.getActivity(), data);
	}

	/**
	 * The message is logged before the error; both are skipped while logging is off.
	 */
	void addErrLog(String msg, Throwable err) {
		if (!SplashForm.mDoLog) {
			return;
		}
		if (msg != null) {
			BuiltInLogger2.addLog(cordova.getActivity(), msg);
		}
		BuiltInLogger2.addErr(cordova.getActivity(), err);
	}

	/**
	 * Replaces dst with a byte copy of src using a 2048-byte buffer, then deletes src if deleteSrc
	 * is set.
	 */
	public static void copyFile(File src, File dst, boolean deleteSrc) throws IOException {
		byte[] buffer = new byte[2048];
		if (dst.exists()) {
			dst.delete();
		}
		dst.createNewFile();
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dst);
		while (true) {
			int n = fis.read(buffer);
			if (n <= 0) {
				break;
			}
			fos.write(buffer, 0, n);
		}
		fis.close();
		fos.close();
		if (deleteSrc) {
			src.delete();
		}
	}

	/**
	 * Copies the content view's drawing cache into a new bitmap before turning the cache off, then
	 * writes it as a JPEG in the app's files directory and returns its path.
	 */
	String takeScreenshot(boolean doEmail, String title, String message, String email, String params) throws IOException {
		View content = cordova.getActivity().findViewById(android.R.id.content);
		content.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(content.getDrawingCache());
		content.setDrawingCacheEnabled(false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 40 keeps the attachment small at the cost of image detail.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
		// The file name is the current time in milliseconds, so each screenshot gets a new file.
		File imgFile = new File(cordova.getActivity().getFilesDir(), System.currentTimeMillis() + ".jpg");
		imgFile.createNewFile();

		FileOutputStream fos = new FileOutputStream(imgFile);
		fos.write(bos.toByteArray());
		fos.close();

		String text = getMailMessage(message, params);
		if (doEmail) {
			sendAsEmail(imgFile, title, text, email);
		}

		return imgFile.getAbsolutePath();
	}

	/**
	 * Builds a send intent that carries only the non-empty fields; the image, if given, is shared
	 * as a content URI with read permission.
	 */
	void sendAsEmail(File image, String title, String message, String email) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		if (image != null) {
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Utils.getSharedUri(cordova.getActivity(), image));
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		if (email != null && email.length() > 0) {
			sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		}
		if (title != null && title.length() > 0) {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		if (message != null && message.length() > 0) {
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
		}
		// The type message/rfc822 makes the chooser offer email apps.
		sharingIntent.setType("message/rfc822");
		cordova.getActivity().startActivity(sharingIntent);
	}

	/**
	 * With message "Paid" and params holding one pair (amount, 10), the result is
	 * "Paid\n\namount\t10\n"; null or empty params return message unchanged.
	 */
	String getMailMessage(String message, String params) {
		String result = message;

		if (params != null && params.length() != 0) {
			StringBuilder buf = new StringBuilder();
			buf.append(message);
			buf.append("\n\n");

			for (FensaLioNameValuePair pair : FensaLioNameValuePair.parse(params)) {
				// A null name or value leaves its side of the tab empty instead of printing
				// "null".
				if (pair.mName != null) {
					buf.append(pair.mName);
				}
				buf.append("\t");
				if (pair.mValue != null) {
					buf.append(pair.mValue);
				}
				buf.append("\n");
			}
			result = buf.toString();
		}
		return result;

	}

	/**
	 * Fits the original into the requested box while keeping its proportions: 4000x3000 into
	 * 800x800 gives a ratio of 1.33, above 1.0, so width 800 and height 800*3000/4000 = 600.
	 */
	public int[] calculateAspectRatio(int origWidth, int origHeight, int reqWidth, int reqHeight) {
		int newWidth;
		int newHeight;
		// When neither target is positive the original size is kept; a single positive target
		// scales the other side in proportion.
		if ((reqWidth > 0) || (reqHeight > 0)) {

			if ((reqWidth > 0) && (reqHeight <= 0)) {

				newWidth = reqWidth;
				newHeight = (reqWidth * origHeight) / origWidth;

			} else if ((reqWidth <= 0) && (reqHeight > 0)) {

				newWidth = (reqHeight * origWidth) / origHeight;
				newHeight = reqHeight;

			} else {

				// With both targets positive, the side that limits the fit decides the scale;
				// equal ratios use the requested size as is.
				double initRatio = (double) reqWidth / (double) reqHeight;
				double origRatio = (double) origWidth / (double) origHeight;

				if (origRatio > initRatio) {

					newWidth = reqWidth;
					newHeight = (reqWidth * origHeight) / origWidth;

				} else if (origRatio < initRatio) {

					newWidth = (reqHeight * origWidth) / origHeight;
					newHeight = reqHeight;

				} else {

					newWidth = reqWidth;
					newHeight = reqHeight;

				}
			}

		} else {

			newWidth = origWidth;
			newHeight = origHeight;

		}

		return new int[]{newWidth, newHeight};

	}

	/**
	 * Loads the image at the URI, scales it, compresses it as JPEG at the given quality and
	 * returns Base64 text; any exception, including a null bitmap, leads to null.
	 */
	private String getFileAsBase64(String rawUri, int targetWidth, int targetHeight, final int quality) {
		try {
			String filePath = FileHelper.getRealPath(rawUri, cordova);
			Bitmap bitmap = getScaledBitmap(filePath, targetWidth, targetHeight);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bout);
			bitmap.recycle();
			return Base64Encoder.encodeToBase64(bout.toByteArray());
		} catch (Exception e) {
		}
		return null;
	}

	private Bitmap getScaledBitmap(String path, int targetWidth, int targetHeight) throws IOException {

		// With no target size the file is decoded at full size straight from the path.
		if (targetWidth <= 0 && targetHeight <= 0) {
			InputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		}
		// The first pass reads only the bounds, so the stream is opened again for the real decode.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = FileHelper.getInputStreamFromUriString(path, cordova);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int realWidth = opts.outWidth;
		int realHeight = opts.outHeight;
		// Zero bounds mean the data could not be read as an image, and returning null here also
		// keeps calculateAspectRatio from dividing by zero.
		if (realWidth == 0 || realHeight == 0) {
			return null;
		}
		int scaledSize[] = calculateAspectRatio(realWidth, realHeight, targetWidth, targetHeight);
		opts.inJustDecodeBounds = false;
		// The power-of-two sample size lowers memory use while decoding; createScaledBitmap below
		// then produces the exact size.
		opts.inSampleSize = CameraLauncher.calculateSampleSize(opts.outWidth, opts.outHeight, scaledSize[0], scaledSize[1]);
		in = FileHelper.getInputStreamFromUriString(path, cordova);
		Bitmap unscaledBitmap = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (unscaledBitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(unscaledBitmap, scaledSize[0], scaledSize[1], true);
	}

    /**
     * Maps an int to a constant by ordinal: 0 gives SHOW_TOAST, 1 gives UPDATE_SPINNER, and any
     * other value gives NONE.
     */
    enum EUiHandlerStatus {
        SHOW_TOAST, UPDATE_SPINNER, NONE;

        static EUiHandlerStatus getStatus(int code) {
            if (code == SHOW_TOAST.ordinal()) {
                return SHOW_TOAST;
            } else if (code == UPDATE_SPINNER.ordinal()) {
                return EUiHandlerStatus.UPDATE_SPINNER;
            } else {
                return NONE;
            }
        }
    };

	/**
	 * Uploads the front image and then the back image, each resized to the limit first; the string
	 * returned is the server's reply to the back image.
	 */
	String doNewUpload(String frontUri, String backUri, int limitKB) throws Exception {

		byte[] result;

		String url = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
		// The limit arrives in kilobytes: 300 becomes 307200 bytes.
		long limitB = limitKB * 1024;
		String imgFile1 = FileHelper.getRealPath(frontUri, cordova);
		String imgFile2 = FileHelper.getRealPath(backUri, cordova);

		result = HttpRequest.doPickUpload(url, SplashForm.mCookie, resizeImage(new File(imgFile1), limitB, false), null, "application/img-jpg");
		result = HttpRequest.doPickUpload(url, SplashForm.mCookie, resizeImage(new File(imgFile2), limitB, false), null, "application/img-jpg");

		return new String(result);
	}

	/**
	 * Picks a power-of-two sample size from the size ratio: 4,000,000 bytes against a 1,000,000
	 * limit gives sqrt(4) = 2, log2 of that is 1, plus 1 is 2, so the sample size is 4 and each
	 * side is quartered.
	 */
	static Bitmap getScaled(File file, long originalSize, long maxOutSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = (int) Math
				.pow(2, (int) (Math.log10(Math.sqrt(originalSize / (double) maxOutSize)) / Math.log10(2) + 1));

		options.inSampleSize = sampleSize;
		// A ratio below 0.25 would give a sample size of 1; at least 2 is always used, so every
		// decode halves each side.
		if (options.inSampleSize <= 1) {
			options.inSampleSize = 2;
		}

		FileInputStream imageData = new FileInputStream(file);
		Bitmap result = BitmapFactory.decodeStream(imageData, null, options);
		imageData.close();
		return result;
	}

	/**
	 * Shrinks an image file until it fits maxOutSize, making at most two scaling passes, and
	 * returns the original file when no resize is needed.
	 */
	public static File resizeImage(File src, long maxOutSize, boolean noResizeAllowed) throws Exception {
		// A limit of zero or less turns resizing off.
		if (maxOutSize <= 0) {
			return src;
		}
		long originalSize = src.length();

		if (originalSize < maxOutSize) {
			return src;
		}
		// The scaled image is first written to "<name>.temp" next to the source, then copied and
		// deleted.
		File file = new File(src.getParent(), src.getName() + ".temp");
		Bitmap bitmap = getScaled(src, originalSize, maxOutSize);
		FileOutputStream fos = new FileOutputStream(file);
		// A name ending in .jpg (any case) is kept as JPEG; every other name is written as PNG.
		if (src.getName().toUpperCase().endsWith(".JPG")) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} else {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		fos.close();
		bitmap.recycle();

		// The first pass copies into a new file, so the user's original stays as it was; the
		// second pass (noResizeAllowed) overwrites that copy.
		File resized = copyFile(noResizeAllowed ? src : new File(src.getParent(), "resized_" + src.getName()), file);
		file.delete();

		// The recursive call checks the size again: if resized_photo.jpg already fits, it is
		// returned as is; otherwise it is scaled once more and overwritten in place.
		if (!noResizeAllowed) {
			return resizeImage(resized, maxOutSize, true);
		}
		return resized;
	}

	/**
	 * Copies sourceFile into destinationFile, overwriting it, and returns destinationFile.
	 */
	public static File copyFile(final File destinationFile, final File sourceFile) throws IOException {
		final InputStream in = new FileInputStream(sourceFile);
		final File result = save(destinationFile, in);
		in.close();
		return result;
	}

	/**
	 * Streams in to destinationFile through a 4096-byte buffer until end of stream; it closes both
	 * streams and returns the destination.
	 */
	public static File save(final File destinationFile, final InputStream in) throws IOException {
		final byte[] buffer = new byte[4096];
		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile), buffer.length);
		int len = 0;
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
		out.close();
		in.close();
		return destinationFile;
	}

	/**
	 * Returns the app's external cache directory and creates it first if it does not exist.
	 */
	private String getTempDirectoryPath() {
		File cache = cordova.getActivity().getApplicationContext().getExternalCacheDir().getAbsoluteFile();

		cache.mkdirs();
		return cache.getAbsolutePath();
	}

	/**
	 * Returns true only when an existing file was deleted; the file is then created empty, and
	 * errors are swallowed.
	 */
	private static boolean deleteAndCreateNew(File file) {
		boolean res = false;
		try {
			if (file.exists()) {
				res = file.delete();
			}
			file.createNewFile();

		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * Uploads the zip under the step name "img-remoteCheckStep4" together with the given id, and
	 * returns the response as text.
	 */
	String doZipUpload(File file, String uuid) throws Exception {
		String url = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";

		byte[] data = HttpRequest.doRDCFileUpload(url, SplashForm.mCookie, file, null, "img-remoteCheckStep4", uuid);

		return new String(data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		case REQ_PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				if (mCallbackContext != null) {
					try {
						Uri contactData = intent.getData();
						// The picked contact's row gives its id and whether it has a phone number;
						// the phone and email come from separate queries.
						Cursor cur = cordova.getActivity().managedQuery(contactData, null, null, null, null);
						String phone = "";
						String email = "";
						if (cur.moveToFirst()) {
							String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

							if (cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {

								// get phone
								Cursor pCur = cordova.getActivity().getContentResolver().query(Phone.CONTENT_URI, null,
										Phone.CONTACT_ID + " = ?", new String[] { id }, null);
								// Only the first phone number on the contact is used.
								pCur.moveToFirst();
								phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
								pCur.close();
							}

							// get email
							Cursor emailCur = cordova.getActivity().getContentResolver().query(Email.CONTENT_URI, null,
									Email.CONTACT_ID + " = ?", new String[] { id }, null);

							// The first non-null email address is kept.
							while (emailCur.moveToNext()) {
								String address = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
								if (address != null) {

									email = address;
									break;
								}
							}
							emailCur.close();
						}

						// Answers "phone#email", with the phone passed through
						// Utils.getPhoneNumber; either part may be empty.
						mCallbackContext.success(Utils.getPhoneNumber(phone) + "#" + email);
					} catch (Exception e) {
						mCallbackContext.error(e.toString());
					}
				}
			} else if (mCallbackContext != null) {
				// A cancelled picker answers with an empty error.
				mCallbackContext.error("");
			}
			break;
		default:
			// Other request codes go to the base plugin.
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	/**
	 * Asks only for permissions not yet held; if all are held, or the API level is below 23, it
	 * answers success at once without prompting.
	 */
	private void requestPermissions(String[] permissions) {
		if (Build.VERSION.SDK_INT < 23) {
			mCallbackContext.success();
			return;
		}
		ArrayList<String> al = new ArrayList<String>();
		for (int i = 0; i < permissions.length; ++i) {
			if (!cordova.hasPermission(permissions[i])) {
				al.add(permissions[i]);
			}
		}
		if (al.size() > 0) {
			String[] nonPermissions = new String[al.size()];
			al.toArray(nonPermissions);
			cordova.requestPermissions(this, REQUEST_CODE_ASK_PERMISSIONS, nonPermissions);
		} else {
			mCallbackContext.success();
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			// A single refusal answers with an empty error; an empty result array counts as
			// success.
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					try {
						mCallbackContext.error("");
					} catch (Exception e) {

					}
					return;
				}
			}
			try {
				mCallbackContext.success();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Copies the codes into a JSON array in the same order.
	 */
	JSONArray int2Array(int[] status) {
		JSONArray ja = new JSONArray();
		for (int i : status) {
			ja.put(i);
		}
		return ja;
	}

	// Result codes: 1 granted, 2 denied, 3 denied with rationale to show
	private void checkPermissions(String[] permissions) {
		int result = 3;
		int[] finalResults = new int[permissions.length];

        // Below API 23 permissions are granted at install, so every entry is 1.
        if (Build.VERSION.SDK_INT < 23) {
            for (int i = 0; i < finalResults.length; ++i) {
                finalResults[i] = 1;
            }
            mCallbackContext.success(int2Array(finalResults));
            return;
        }

		for (int i = 0; i < permissions.length; ++i) {
			// For camera granted and location refused once before, the result is [1, 3]; a refusal
			// where the system gives no rationale stays 2.
			if (ContextCompat.checkSelfPermission(cordova.getActivity(), permissions[i]) == PackageManager.PERMISSION_DENIED) {
				result = 2;
				if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(), permissions[i])) {
					result = 3;
				}
				finalResults[i] = result;
			} else {
                finalResults[i] = 1;
            }
		}
		mCallbackContext.success(int2Array(finalResults));
	}
}
