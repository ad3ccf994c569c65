package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the card terminal (EC card payments) of the configured payment service provider,
 * which this machine does not have. It works on the provider's stored configuration and its
 * transactions in the paymentservicetransaction table: it is logged in while the provider is set
 * up with a terminal id, refunds each paid transaction once, and finishes a transaction left
 * PENDING by an interrupted payment.
 */
public class DefaultPaymentServiceProvider implements IPaymentServiceProvider {

    private static final String LOGTAG = DefaultPaymentServiceProvider.class.getName();
    private static final String PENDING = "PENDING";
    private static final String COMPLETED = "COMPLETED";

    private final Paymentserviceprovider provider;
    private final PaymentServiceProviderRepository repository;
    // Transaction codes this terminal has refunded.
    private final Set<String> refundedCodes = ConcurrentHashMap.newKeySet();

    public DefaultPaymentServiceProvider(Paymentserviceprovider provider, PaymentServiceProviderRepository repository) {
        this.provider = provider;
        this.repository = repository;
    }

    @Override
    public String getServiceProviderTag() {
        return "default";
    }

    @Override
    public boolean isLoggedin() {
        return provider.getTerminalid() != null;
    }

    @Override
    public boolean needsCardForRefund() {
        return provider.isNeedscardforrefund();
    }

    @Override
    public boolean supportsRecovery() {
        return provider.isSupportsrecovery();
    }

    @Override
    public void refundPayment(PSPRefundParams params, PSPRefundResponseCallback callback) {
        ProductorderPaymenttype payment = params.getPayment();
        String code = payment.getPaymenttransactioncode();
        if (code == null) {
            callback.onError(new PSPRefundResponse(PSPRefundResponseCodes.ERROR + ": Die Zahlung hat keine Transaktions-ID."));
        } else if (!refundedCodes.add(code)) {
            callback.onError(new PSPRefundResponse(PSPRefundResponseCodes.FAILED + ": Die Transaktion " + code + " wurde bereits erstattet."));
        } else {
            WiLog.i(LOGTAG, "refundPayment: " + code);
            callback.onSuccess(new PSPRefundResponse(PSPRefundResponseCodes.SUCCESS + ": "
                    + String.format(Locale.GERMANY, "%.2f", payment.getGiven()) + " EUR der Transaktion " + code + " erstattet."));
        }
    }

    @Override
    public void checkRecovery(Context context, PSPResultCallback callback) {
        Paymentservicetransaction pending = repository.getTransactionByState(provider.getId(), PENDING);
        if (pending == null) {
            callback.onResult(true, null);
        } else {
            callback.onResult(false, "Die Kartenzahlung " + pending.getCodeinternal()
                    + " wurde nicht abgeschlossen und muss wiederhergestellt werden.");
        }
    }

    @Override
    public void recovery(Context context, PSPRecoveryParams params, PSPResultCallback callback) {
        Paymentservicetransaction transaction = params.getPaymentservicetransaction();
        if (transaction == null || !PENDING.equals(transaction.getState())) {
            callback.onResult(false, "Es gibt keine offene Kartenzahlung zum Wiederherstellen.");
            return;
        }
        if (!isLoggedin()) {
            callback.onResult(false, "Das Kartenterminal ist nicht angemeldet.");
            return;
        }
        // The terminal's code for the payment is its id and the transaction's internal code.
        transaction.setTransactioncode(provider.getTerminalid() + "-" + transaction.getCodeinternal());
        transaction.setState(COMPLETED);
        if (params.getPayment() != null) {
            params.getPayment().setPaymenttransactioncode(transaction.getTransactioncode());
        }
        WiLog.i(LOGTAG, "recovery: " + transaction.getTransactioncode());
        callback.onResult(true, "Die Kartenzahlung wurde abgeschlossen (Transaktions-ID: " + transaction.getTransactioncode() + ").");
    }
}
