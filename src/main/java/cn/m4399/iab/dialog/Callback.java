package cn.m4399.iab.dialog;

/**
 * Results of the secure-payment module's setup, purchase and install steps.
 */
public interface Callback {

    /**
     * Each step has its own interface, so a caller implements only the one it starts.
     */
    interface Setup {
        void onSetupFinished(IabResult result);
    }

    interface Purchase {
        void onPurchaseFinished(IabResult result);
    }

    interface Prepare {
        void onPrepareFinished(IabResult result);
    }
}
