package com.example.pre_touch.Biometria;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.mivovex.SDK.AndroidBSP.NScanner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's side of the Mivovex scanner. The templates ("digital") are Base64 of ISO 19794-2
 * templates; SourceAFIS extracts the captured finger and matches it 1:N against them.
 */
public class Mivovex {
    private static final double THRESHOLD = 40;
    private final Activity activity;
    private NScanner scanner;
    private Map<Integer, FingerprintTemplate> users;

    public Mivovex(Activity activity) {
        this.activity = activity;
    }

    /** identify reads the users on its own thread while addUsers may add one. */
    public void initData() {
        users = new ConcurrentHashMap<>();
    }

    public void openDevice() {
        scanner = NScanner.open(activity.getApplicationContext());
        if (scanner == null) Log.w("Mivovex", "scanner nao encontrado ou sem permissao");
    }

    public boolean isReady() {
        return scanner != null;
    }

    /** Percentage 0-100 to the scanner's exposure levels 0-2. */
    public void setBrightness(String percent) {
        scanner.setExposure(Integer.parseInt(percent.trim()) * 3 / 101);
    }

    public void addUsers(Integer id, String template) {
        users.put(id, FingerprintCompatibility.importTemplate(Base64.decode(template, Base64.DEFAULT)));
    }

    /** The enrolled id that best matches the finger captured within timeoutMs, or -1. */
    public int identify(int timeoutMs) {
        byte[] image = scanner.capture(timeoutMs);
        if (image == null) return -1;
        FingerprintMatcher matcher = new FingerprintMatcher(
                new FingerprintTemplate(new FingerprintImage(NScanner.WIDTH, NScanner.HEIGHT, image)));
        int best = -1;
        double bestScore = THRESHOLD;
        for (Map.Entry<Integer, FingerprintTemplate> user : users.entrySet()) {
            double score = matcher.match(user.getValue());
            if (score >= bestScore) {
                best = user.getKey();
                bestScore = score;
            }
        }
        return best;
    }
}
