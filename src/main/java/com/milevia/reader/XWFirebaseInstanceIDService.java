/*
 * Declares a Firebase instance ID service subclass that adds nothing of its own.
 */
package com.milevia.reader;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class XWFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
