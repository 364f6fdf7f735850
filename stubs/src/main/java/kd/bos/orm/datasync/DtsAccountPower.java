// Stand-in for the host platform: whether the account's data sync service is on.
package kd.bos.orm.datasync;

public class DtsAccountPower {

    private static volatile boolean accountDtsEnable = true;

    public static boolean isAccountDtsEnable() {
        return accountDtsEnable;
    }

    public static void setAccountDtsEnable(boolean accountDtsEnable) {
        DtsAccountPower.accountDtsEnable = accountDtsEnable;
    }
}
