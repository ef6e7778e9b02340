// Stand-in for the Bmob Android SDK's FindListener. BmobQuery.findObjects reads the row class from
// the type argument of the (anonymous) subclass, so keep it an abstract class.
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class FindListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
