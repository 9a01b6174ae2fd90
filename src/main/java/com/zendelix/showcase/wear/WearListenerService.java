/*
 * Forwards every message from the Wear data layer to the shared WearClient instance, and does
 * nothing when a peer connects or disconnects.
 */
package com.zendelix.showcase.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import wearable.WearClient;

public class WearListenerService
    extends WearableListenerService
{
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        // Uses the service as the Context for getting the client instance.
        WearClient.getInstance(this).handleMessage(messageEvent);
    }

    @Override
    public void onPeerConnected(final Node peer)
    {
    }

    @Override
    public void onPeerDisconnected(final Node peer)
    {
    }
}
