package com.milevia.ppdata;

import com.api.content.ShelfDataSyncService;
import com.milevia.firebase.AccountSyncService;

public class PayUtil {

    /**
     * A book may be downloaded whole when the user is a VIP whose term has not run out, or when the
     * book is among the user's paid books.
     */
    public static boolean isPayed(String bookId) {
        return AccountSyncService.isVIP() || (bookId != null && ShelfDataSyncService.isPayedBook(bookId));
    }
}
