// Plain stand-in for Google's Firebase push message type (Google's push service is not rebuilt
// here): the app only passes it on, so it carries nothing.
package com.google.firebase.messaging;

public class RemoteMessage {
}
