// Stand-in for the Bmob Android SDK's UpdateListener: null on success, else the error.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
