// Stand-in for the Bmob Android SDK's BmobInstallation: only the install's id, which the local
// store keeps in its folder so it stays the same for the life of the install.
package cn.bmob.v3;

public class BmobInstallation {
    public String getInstallationId() {
        return BmobStore.installationId();
    }
}
