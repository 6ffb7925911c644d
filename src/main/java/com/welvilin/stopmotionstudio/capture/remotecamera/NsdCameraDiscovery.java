/*
 * Finds remote camera services on the local network by browsing DNS-SD with Android's NsdManager.
 * Each found service is resolved to a host and port, wrapped in a RemoteCameraDevice, and passed
 * to the listener inherited from SourceListenerHolder. startDiscovery stops any earlier browse and
 * builds a new DiscoveryListener before it starts, because NsdManager ties a discovery session to
 * the listener object it was given. A lost service is only logged, and no removal is reported to
 * the listener.
 */
package com.welvilin.stopmotionstudio.capture.remotecamera;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.welvilin.stopmotionstudio.capture.SourceListenerHolder;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;

import java.net.InetAddress;
import java.util.Locale;

public class NsdCameraDiscovery extends SourceListenerHolder {

    /**
     * The NsdManager is taken from the Preferences context when the object is constructed, so that
     * singleton must already hold a context at that point.
     */
    private NsdManager nsdManager = (NsdManager) Preferences.getInstance().context.getSystemService(Context.NSD_SERVICE);
    private NsdManager.DiscoveryListener discoveryListener;

    @Override
    public void startDiscovery() {
        // Stopping first means a listener is never registered twice, and each start uses a new
        // listener, since NsdManager does not accept a listener that is still in use.
        stopDiscovery();
        createListener();
        nsdManager.discoverServices(
                "_WELVILIN_REMOTE_CAMERA._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void createListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Logger.log("Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Logger.log("Service discovery success" + service);
                // Each found service needs its own resolve call to learn its host address and
                // port. A failed resolve is only logged, so that service produces no device.
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Logger.log("Resolve failed" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo resolvedService) {
                        Logger.log("Resolve Succeeded. " + resolvedService);
                        // With no listener set, the resolved service is dropped, and it is not
                        // reported again unless discovery finds it again.
                        if (listener != null) {
                            InetAddress inetAddress = resolvedService.getHost();
                            // The base URL is built from the resolved host address and port, and
                            // the service name becomes the device's name.
                            String baseUrl = String.format(Locale.US, "http://%s:%d",
                                    inetAddress.getHostAddress(), resolvedService.getPort());
                            RemoteCameraDevice device = new RemoteCameraDevice(baseUrl, resolvedService.getServiceName());
                            listener.onSourceChanged(device);
                        }
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Logger.log("service lost: " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.log("Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.log("Discovery failed: Error code:" + errorCode);
                nsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.log("Discovery failed: Error code:" + errorCode);
                nsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private void stopDiscovery() {
        // This only acts if a discovery was started. NsdManager throws when the listener is not
        // registered, for example after a failed start, so the exception is logged and the
        // listener is cleared anyway.
        if (discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                Logger.logException(e);
            }
            discoveryListener = null;
        }
    }
}
