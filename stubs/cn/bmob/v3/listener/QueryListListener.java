// Stand-in for the Bmob Android SDK's QueryListListener: a list of results or an error.
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
