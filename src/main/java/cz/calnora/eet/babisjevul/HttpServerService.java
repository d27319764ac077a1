/*
 * Runs HttpServer inside a foreground Android service. onCreate takes a partial wake lock and
 * starts the server loop on its own thread, and onStartCommand posts the persistent notification
 * showing the address and port. Each request goes to a new EkasaRestApi, whose code, text and data
 * are handed back to the server. Log lines reach the screen only after setGuiParameters; when the
 * loop ends the service stops itself, and onDestroy closes the server and releases the lock.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

public class HttpServerService extends Service implements HttpServer.ServerListener {
    private static final int NOTIFICATION_ID = 8080;

    IBinder binder = new LocalBinder();

    /**
     * Lets an in-process client that binds get this service instance directly.
     */
    public class LocalBinder extends Binder {
        HttpServerService getService() {
            return HttpServerService.this;
        }
    }

    private Activity activity;
    private TextView textview;

    private PowerManager.WakeLock wakeLock;

    private HttpServer server;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while the screen is off; it is held from creation until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpServerService:LOCK");
        wakeLock.acquire();

        server = new HttpServer(this);

        // onCreate runs on the main thread, so the blocking loop gets its own thread. When
        // doServerLoop returns, the service leaves the foreground and stops.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.doServerLoop();

                stopForeground(true);
                stopSelf();
            }
        });
        thread.start();
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = "HTTP_Server_Channel ";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.anim_http)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_ekasa))
                .setAutoCancel(false)
                .setContentTitle("REST API Http Server")
                .setContentText(server.getIpAddress() + ":" + server.getPort())
                .setVibrate(new long[] { 0L })
                .setDefaults(0)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // From Android O a notification needs a channel, which is created here with lights,
        // vibration and sound off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "HTTP Server Notification", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);

            manager.createNotificationChannel(chan);
        }

        // From Q onward, the service is started with the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else {
            startForeground(NOTIFICATION_ID, builder.build());
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        server.close();

        wakeLock.release();
    }

    @Override
    public void onRequest(HttpServer server, String remoteAddress, String requestMethod, String requestUri,
            String requestBody) {

        try {
            // A new EkasaRestApi per request keeps response fields and payment state from leaking
            // between requests. If processing throws, the response setters are skipped and the
            // message goes to the on-screen log instead.
            EkasaRestApi restApi = new EkasaRestApi();
            restApi.processRequest(this, remoteAddress, requestMethod, requestUri, requestBody);

            server.setHttpResponseCode(restApi.getResponseCode());
            server.setHttpResponseText(restApi.getResponseText());
            server.setHttpResponseData(restApi.getResponseData());
        }
        catch (Exception ex) {
            showMessage(0xFFF44336, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        
    }

    @Override
    public void onTextMessage(int color, String text) {
        showMessage(color, text);
    }
    
    /**
     * Drops the message when no activity or view is set. The view is updated on the UI thread with
     * the whole text coloured, and the view's parent is cast to ScrollView and scrolled to the
     * bottom.
     */
    private void showMessage(final int color, final String message) {
        if (activity == null || textview == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpannableString s = new SpannableString(message);
                s.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);
                textview.append(s);

                ((ScrollView)textview.getParent()).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Until this is called, showMessage discards every message.
     */
    public void setGuiParameters(Activity act, TextView textview) {
        this.activity = act;
        this.textview = textview;
    }

    public String getIpAddress() {
        return server.getIpAddress();
    }

    public int getPort() {
        return server.getPort();
    }

}
