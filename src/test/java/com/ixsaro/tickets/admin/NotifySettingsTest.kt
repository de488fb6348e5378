/*
 * Checks the Notifications screen. It covers generating a topic, sending a test push to a local
 * server, saving the mail-service ids, and the device switch. The switch stays off until
 * POST_NOTIFICATIONS is granted and the activity receives the permission result.
 */
package com.ixsaro.tickets.admin

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Notifier
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.LocalServer

class NotifySettingsTest : AppTest() {
    /**
     * Starting and clearing the local server means only this test's requests are seen.
     */
    override suspend fun seed() { owner(); LocalServer.start(); LocalServer.clear() }

    @Test fun topicIdsAndDeviceSwitch() {
        menu("Notifications"); click("Generate topic")
        // Reads the generated topic straight from the field's editable text.
        val topic = rule.onNode(hasSetTextAction() and hasText("ntfy topic")).fetchSemanticsNode().config[EditableText].text
        assertTrue(topic.startsWith("acme-tickets-"))
        click("Send test")
        // The test push is the first POST to the server's root path.
        val push = { LocalServer.requests.firstOrNull { it.method == "POST" && it.path == "/" } }
        rule.waitUntil(5_000) { push() != null }
        assertEquals(topic, push()!!.json().getString("topic"))
        assertEquals("Test sent – check your phone", ShadowToast.getTextOfLatestToast())
        val ids = listOf("Service ID" to "svc_1", "Template ID" to "tpl_1", "Public key" to "key_1", "Send to email" to "desk@shop.test")
        ids.forEach { (f, v) -> type(f, v) }
        // Reopening the screen shows that the values were saved rather than only typed.
        click("Save"); menu("Notifications")
        (ids.map { it.second } + topic).forEach { waitFor(it) }
        val ctx = rule.activity; val switch = rule.onNode(isToggleable())
        // Without the permission, clicking the switch does not turn notifications on.
        switch.performClick(); assertFalse(Notifier.isOn(ctx))
        switch.performClick(); switch.assertIsOff(); assertFalse(Notifier.isOn(ctx))
        // The switch clicks asked for POST_NOTIFICATIONS, and the request's code is needed to
        // reply.
        val asked = shadowOf(ctx).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(ctx.application).grantPermissions(POST_NOTIFICATIONS)
        // Granting the permission and passing the result to the activity is what finally turns the
        // switch on.
        ctx.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        switch.assertIsOn(); assertTrue(Notifier.isOn(ctx))
    }
}
