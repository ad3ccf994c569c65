package com.tormetra.android.pos.fiscalisation.de;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java9.util.concurrent.CompletableFuture;

/**
 * Stand-in for the TSE, the German signing device (technische Sicherheitseinrichtung) that the app
 * reaches through a service connection. Like one device, all connections share its transaction and
 * signature counters and its open transactions. Every start and finish is signed (HMAC-SHA256,
 * Base64) over its data with a device key generated once per process; the serial number is derived
 * from that key. Times are Unix seconds.
 */
public class TSEServiceConnection {

    private static final byte[] DEVICE_KEY = newKey();
    private static final String SERIAL_NUMBER = serialNumber();
    private static final Set<Long> OPEN_TRANSACTIONS = ConcurrentHashMap.newKeySet();
    private static long transactionCounter;
    private static long signatureCounter;

    public TSEServiceConnection(Context context) {
    }

    public CompletableFuture<ScuTransaction> startTransaction(String clientId) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (TSEServiceConnection.class) {
                long number = ++transactionCounter;
                long counter = ++signatureCounter;
                long start = System.currentTimeMillis() / 1000;
                OPEN_TRANSACTIONS.add(number);
                String signature = sign(String.format(Locale.ROOT, "StartTransaction;%s;%s;%d;%d;%d", SERIAL_NUMBER, clientId, number, counter, start));
                return new ScuTransaction(clientId, number, counter, start, null, signature);
            }
        });
    }

    /** Fails when the transaction is not open, that is unknown or finished already. */
    public CompletableFuture<ScuTransaction> finishTransaction(ScuTransaction transaction, String processType, String processData) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (TSEServiceConnection.class) {
                if (!OPEN_TRANSACTIONS.remove(transaction.getTransactionNumber())) {
                    throw new IllegalStateException("TSE-Transaktion " + transaction.getTransactionNumber() + " ist nicht offen");
                }
                long counter = ++signatureCounter;
                long finish = System.currentTimeMillis() / 1000;
                String signature = sign(String.format(Locale.ROOT, "FinishTransaction;%s;%s;%d;%d;%d;%d;%s;%s", SERIAL_NUMBER,
                        transaction.clientId, transaction.getTransactionNumber(), counter, transaction.getStartTime(), finish,
                        processType, processData));
                return new ScuTransaction(transaction.clientId, transaction.getTransactionNumber(), counter,
                        transaction.getStartTime(), finish, signature);
            }
        });
    }

    private static byte[] newKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DEVICE_KEY, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serialNumber() {
        try {
            StringBuilder serial = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(DEVICE_KEY)) {
                serial.append(String.format("%02x", b));
            }
            return serial.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A transaction as the device reports it after a start (finish time null) or a finish. */
    public static class ScuTransaction {

        private final String clientId;
        private final long transactionNumber;
        private final long signatureCounter;
        private final long startTime;
        private final Long finishTime;
        private final String signature;

        ScuTransaction(String clientId, long transactionNumber, long signatureCounter, long startTime, Long finishTime,
                       String signature) {
            this.clientId = clientId;
            this.transactionNumber = transactionNumber;
            this.signatureCounter = signatureCounter;
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.signature = signature;
        }

        public long getTransactionNumber() {
            return transactionNumber;
        }

        public long getSignatureCounter() {
            return signatureCounter;
        }

        public long getStartTime() {
            return startTime;
        }

        public Long getFinishTime() {
            return finishTime;
        }

        public String getSignature() {
            return signature;
        }

        public String getSerialNumber() {
            return SERIAL_NUMBER;
        }
    }
}
