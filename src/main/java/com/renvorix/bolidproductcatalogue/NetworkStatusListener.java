package com.renvorix.bolidproductcatalogue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
* Класс для службы регистрации подключений к интернету.
* */

public class NetworkStatusListener extends BroadcastReceiver {
    /**
     * Callback fired on every connectivity change. Listeners must query the current state
     * themselves.
     */
    public interface NetworkChangeListener {
        void onNetworkChanged();
    }

    //список слушателей об изменениях
    private static final ArrayList<WeakReference<NetworkChangeListener>> listeners = new ArrayList<>();
    //переменные для хранения текущего экземпляра самого себя и слушателя событий
    private static NetworkStatusListener instance = null;
    /**
     * Created once on the first registration and reused by every later registration cycle.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Entries whose referent was collected are skipped but stay in the list. A Context listener,
     * or a Fragment whose getActivity() is non-null, is called on its main looper. Any other
     * listener is called on the current thread, which may be a system callback thread.
     */
    public static void notifyListeners(){
        // Dispatch holds the list lock, so register and unregister wait until every listener has
        // been visited or posted.
        synchronized (listeners) {
            // A copy, so a listener called here may unregister itself.
            for (WeakReference<NetworkChangeListener> ref : new ArrayList<>(listeners)) {
                final NetworkChangeListener listener = ref.get();
                if (listener != null) {
                    Context context = null;
                    if (listener instanceof Context) {
                        context = (Context) listener;
                    } else if (listener instanceof Fragment) {
                        context = ((Fragment) listener).getActivity();
                    }
                    if (context != null) {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNetworkChanged();
                            }
                        });
                    }
                    else {
                        listener.onNetworkChanged();
                    }
                }
            }
        }
    }

    /**
     * Removes only the first entry that refers to this exact object (identity, not equals). When
     * the list becomes empty, the system registration is dropped: the network callback on API 23+,
     * the broadcast receiver before that.
     */
    public static void unregisterListener(NetworkChangeListener listener) {
        synchronized (listeners) {
            for (WeakReference<NetworkChangeListener> ref: listeners) { //начало цикла по всем ссылкам на объекты-слушатели из списка объектов-слушателей
                NetworkChangeListener l = ref.get(); //получим ссылку на текущий объект-слушатель
                if ((l != null) && (listener == l)) { //если текущий объект-слушатель не пустой и он равен объекту-слушателю, который передали в качестве аргумента
                    listeners.remove(ref); //удаляем ссылку на объект-слушатель из списка объектов-слушателей
                    break; //выходим из цикла
                }
            }
            // Entries whose referent was collected still count toward the size, so the system
            // registration is dropped only after every entry has been removed explicitly.
            if (listeners.size() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager connectivityManager = Catalogueapp.getInstance().getSystemService(ConnectivityManager.class);
                        if (connectivityManager != null) {
                            if (networkCallback != null)
                                connectivityManager.unregisterNetworkCallback(networkCallback);
                        }
                } else {
                    if (instance != null)
                        Catalogueapp.getInstance().unregisterReceiver(instance); //отменить регистрацию broadcastReceiver
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the receiver so that unregisterListener can unregister it later.
        if (instance == null)
            instance = this;
        // Only CONNECTIVITY_ACTION notifies. A null or any other intent is ignored.
        if ((intent != null) && (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))) {
            notifyListeners();
        }
    }

    /**
     * The system registration happens only on the transition from zero to one entry. Adding the
     * same listener twice makes two entries, so it gets two notifications per change.
     */
    public static void registerListener(NetworkChangeListener listener) {
        synchronized (listeners) {
            //зарегистрировать слушатель
            listeners.add(new WeakReference<>(listener));
            if (listeners.size() == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConnectivityManager connectivityManager = Catalogueapp.getInstance().getSystemService(ConnectivityManager.class);
                    if (connectivityManager != null) {
                        if (networkCallback == null) {
                            // Both gaining and losing a network notify listeners, with no further
                            // detail passed on.
                            networkCallback = new ConnectivityManager.NetworkCallback(){
                                @Override
                                public void onAvailable(Network network) {
                                    super.onAvailable(network);
                                    notifyListeners();
                                }
                                @Override
                                public void onLost(Network network) {
                                    super.onLost(network);
                                    notifyListeners();
                                }
                            };
                        }
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        // Only networks that declare internet capability trigger the callback.
                        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
                    }
                } else {
                    if (instance == null)
                        instance = new NetworkStatusListener();
                    //зарегистрировать receiver для получения сведений об подключении к интернету
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    Catalogueapp.getInstance().registerReceiver(instance, filter);
                }
            }
        }
    }
}
