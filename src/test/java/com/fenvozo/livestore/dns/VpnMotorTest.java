/*
 * Starts VpnMotor as Android would, after writing the chosen DNS index and the autostart flag into
 * the dns_settings preferences, then checks the result of onStartCommand, the state the service
 * writes back (dns_name_current and persistir_vpn), the toast, whether it stopped itself, and the
 * tunnel ShadowVpnBuilder recorded. ShadowVpnService.setPrepareResult plays the user's VPN
 * permission: null means granted, an Intent means it must still be asked.
 */
package com.fenvozo.livestore.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.system.OsConstants;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import vpn.ShadowVpnBuilder;

/** VpnMotor started the way Android starts it, on the VPN device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnMotorTest {

    private SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dns_settings", 0);

    private VpnMotor start(int index, int autostart) {
        // commit writes at once, so the service created next reads these values.
        prefs.edit().putInt("selected_dns", index).putInt("is_autostart", autostart).commit();
        ShadowVpnService.setPrepareResult(null); // the user has granted the VPN permission
        VpnMotor service = Robolectric.buildService(VpnMotor.class).create().get();
        // Index 0 means no DNS and must give START_NOT_STICKY; any other index keeps a tunnel and
        // gives START_STICKY, so Android restarts the service.
        assertEquals(index == 0 ? Service.START_NOT_STICKY : Service.START_STICKY, service.onStartCommand(null, 0, 1));
        return service;
    }

    @Test
    public void indexZeroRecordsTheOffStateAndStops() {
        VpnMotor service = start(0, 0);
        // For index 0 the off name and persistir_vpn 0 are written back, the same text is toasted
        // and the service stops itself.
        assertEquals("DNS Desativado", prefs.getString("dns_name_current", ""));
        assertEquals(0, prefs.getInt("persistir_vpn", -1));
        assertEquals("DNS Desativado", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void declaredForAndroidToStart() {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent(VpnService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        // The manifest must declare the service for VpnService.SERVICE_INTERFACE behind
        // BIND_VPN_SERVICE, or the system will not bind it as a VPN.
        assertEquals(VpnMotor.class.getName(), info.serviceInfo.name);
        assertEquals("android.permission.BIND_VPN_SERVICE", info.serviceInfo.permission);
    }

    @Test
    public void anIndexOpensATunnelWithItsDns() {
        VpnMotor service = start(2, 0);
        assertEquals(Arrays.asList("8.8.8.8"), ShadowVpnBuilder.dnsServers);
        assertEquals(Arrays.asList("10.0.0.2/32"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList(OsConstants.AF_INET6), ShadowVpnBuilder.families);
        assertEquals("DNS Ativado (8.8.8.8)", prefs.getString("dns_name_current", ""));
        // persistir_vpn 1 records that the tunnel is up, and the service keeps running.
        assertEquals(1, prefs.getInt("persistir_vpn", -1));
        assertEquals("DNS Ativado (8.8.8.8)", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // This test leaves the service running, so it is destroyed here.
        service.onDestroy();
    }

    @Test
    public void aRestartWithoutVpnPermissionRecordsTheOffStateAndStops() {
        VpnMotor service = start(1, 0);
        // A non-null prepare Intent now means the permission is gone; the second start, id 2,
        // records the off state and stops even though index 1 is still selected.
        ShadowVpnService.setPrepareResult(new Intent());
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals("DNS Desativado", prefs.getString("dns_name_current", ""));
        assertEquals(0, prefs.getInt("persistir_vpn", -1));
        assertEquals("DNS Desativado", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autostartShowsNoToastAndUnknownIndexFallsBack() {
        VpnMotor service = start(7, 1);
        assertEquals(Arrays.asList("1.1.1.1"), ShadowVpnBuilder.dnsServers);
        assertEquals(1, prefs.getInt("persistir_vpn", -1));
        assertNull(ShadowToast.getLatestToast());
        service.onDestroy();
    }
}
