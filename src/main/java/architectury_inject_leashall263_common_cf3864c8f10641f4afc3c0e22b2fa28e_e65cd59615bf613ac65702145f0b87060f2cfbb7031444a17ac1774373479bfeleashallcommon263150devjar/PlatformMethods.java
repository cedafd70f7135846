/*
 * Reports the loader this common code targets, which is always the fixed string fabric.
 */
package architectury_inject_leashall263_common_cf3864c8f10641f4afc3c0e22b2fa28e_e65cd59615bf613ac65702145f0b87060f2cfbb7031444a17ac1774373479bfeleashallcommon263150devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
