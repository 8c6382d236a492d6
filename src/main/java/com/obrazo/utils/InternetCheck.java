package com.obrazo.utils;

import com.obrazo.sdk.networking.UrlProvider;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternetCheck {

    public interface Consumer {
        void accept(Boolean internet);
    }

    private final ExecutorService executor;
    private final Consumer consumer;


    public InternetCheck(Consumer consumer) {
        this.consumer = consumer;
        this.executor = Executors.newSingleThreadExecutor();
        startCheck();
    }

    /**
     * A TCP connect that succeeds within 1.5 seconds counts as online. Any IOException, including
     * a timeout, counts as offline. The result is copied into a final local because the lambda
     * needs an effectively final value.
     */
    private void probeConnection() {
        boolean isConnected = false;
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = probeAddress();
            socket.connect(socketAddress, 1500);  // Timeout 1.5 seconds
            socket.close();
            isConnected = true;
        } catch (IOException e) {
            isConnected = false;
        }

        // Store the final result in a new variable
        boolean finalIsConnected = isConnected;
        // Post back to the main thread
        new Handler(Looper.getMainLooper()).post(() -> notifyResult(finalIsConnected));
    }

    /**
     * The public DNS server, or the backend itself where the backend setting points the app at
     * another one.
     */
    private static SocketAddress probeAddress() {
        String backend = System.getProperty(UrlProvider.BACKEND_PROPERTY);
        if (backend == null) return new InetSocketAddress("8.8.8.8", 53);
        URI uri = URI.create(backend);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }

    private void startCheck() {
        executor.execute(this::probeConnection);
    }

    /**
     * Runs on the main thread through the handler post, so the consumer may touch the UI.
     */
    private void notifyResult(boolean isConnected) {
        consumer.accept(isConnected);
    }

    // Method to release resources and stop the executor service
    public void shutdown() {
        executor.shutdown();
    }
}
