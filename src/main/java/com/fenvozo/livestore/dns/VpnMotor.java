/*
 * Runs a VPN service that does not route traffic but sets the device's DNS server from a stored
 * preference index. Each start command reads the settings, closes any interface it holds, then
 * either stops or builds a new interface. Whichever path it takes, it writes the status label and
 * a persistence flag back to the same preferences, and shows a toast unless the autostart flag is
 * set.
 */
package com.fenvozo.livestore.dns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.widget.Toast;

public class VpnMotor extends VpnService {
    /**
     * Stays open while the DNS setting is active; set to null only after it is closed on restart.
     */
    private ParcelFileDescriptor vpnInterface;

    @Override
    public void onDestroy() {
        if (vpnInterface != null) {
            try { vpnInterface.close(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("dns_settings", MODE_PRIVATE);
        int index = prefs.getInt("selected_dns", 0);
        // A nonzero autostart value suppresses every toast below.
        int boot = prefs.getInt("is_autostart", 0);

        // Closing first keeps each restart from leaving the earlier descriptor open beside the new
        // one.
        if (vpnInterface != null) {
            try { vpnInterface.close(); } catch (Throwable ignored) {}
            vpnInterface = null;
        }

        if (index == 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("dns_name_current", "DNS Desativado");
            ed.putInt("persistir_vpn", 0);
            ed.apply();
            if (boot == 0) {
                Toast.makeText(this, "DNS Desativado", Toast.LENGTH_LONG).show();
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        String targetDns;
        switch (index) {
            case 2:
                targetDns = "8.8.8.8";
                break;
            case 3:
                targetDns = "9.9.9.9";
                break;
            default:
                targetDns = "1.1.1.1";
                break;
        }

        VpnService.Builder b = new VpnService.Builder();
        b.setSession("Prime TV DNS");
        b.addAddress("10.0.0.2", 32);
        b.addDnsServer(targetDns);
        // Without this, IPv6 traffic would be blocked while the interface is up, since only an
        // IPv4 address is assigned.
        b.allowFamily(OsConstants.AF_INET6);

        try {
            vpnInterface = b.establish();
            // Null (VPN permission missing or revoked) or an exception leaves no tunnel: see below.
            if (vpnInterface != null) {
                String ativo = "DNS Ativado (" + targetDns + ")";
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("dns_name_current", ativo);
                ed.putInt("persistir_vpn", 1);
                ed.apply();
                if (boot == 0) {
                    Toast.makeText(this, ativo, Toast.LENGTH_LONG).show();
                }
                // Sticky lets the system recreate the service, which rereads the preferences.
                return START_STICKY;
            }
        } catch (Throwable ignored) {}

        // No tunnel: record the off state and stop, as index 0 does.
        prefs.edit().putString("dns_name_current", "DNS Desativado").putInt("persistir_vpn", 0).apply();
        if (boot == 0) Toast.makeText(this, "DNS Desativado", Toast.LENGTH_LONG).show();
        stopSelf();
        return START_NOT_STICKY;
    }
}
