/*
 * Tests the Utility helpers under Robolectric. Each test feeds small fixed inputs and checks the
 * exact output. The content resolver, package manager, signing info and permissions are set up or
 * read back through their shadows.
 */
package norsaria.driver.mobileapp.tsutility

import android.Manifest
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.media.ExifInterface
import android.provider.MediaStore
import kotlinx.serialization.Serializable
import norsaria.driver.mobileapp.`object`.ObjLoginInfoHttp
import norsaria.driver.mobileapp.`object`.ObjOrder
import norsaria.driver.mobileapp.tsutility.Utility.convertToDataClass
import norsaria.driver.mobileapp.tsutility.Utility.toMills
import norsaria.driver.mobileapp.ui.TermActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    /**
     * Both properties have defaults, so decoding can fall back to them when a key is null.
     */
    @Serializable
    data class Driver(val name: String = "none", val age: Int = 0)

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bankQueryBody() {
        /**
         * The body is key=value pairs joined by &. The Korean values appear raw, not
         * percent-encoded.
         */
        assertEquals("banktransferAgencyCd=3&bankName=국민&accountNum=123-45&accountName=홍길동",
            String(Utility.checkBankUserNameFromKpn(3, "국민", "123-45", "홍길동")!!, Charsets.UTF_8))
    }

    @Test
    fun imageSaveGoesThroughMediaStore() {
        assertTrue(Utility.imageSave(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "order_77"))
        // The last insert the shadow content resolver recorded is the image row the save created.
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("order_77", insert.contentValues.getAsString(MediaStore.Images.ImageColumns.TITLE))
        assertEquals("DCIM/order", insert.contentValues.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH))
    }

    @Test
    fun jsonToDataClassIgnoresUnknownKeysAndNullTakesDefault() {
        // A null age takes the default 0, and the unknown "extra" key is skipped instead of
        // failing the decode.
        assertEquals(Driver("kim", 0), """{"name":"kim","age":null,"extra":1}""".convertToDataClass<Driver>())
    }

    @Test
    fun degreeAndRadian() {
        assertEquals(Math.PI / 2, Utility.degreeToRadian(90.0), 1e-9)
        assertEquals(-90.0, Utility.radianToDegree(-Math.PI / 2), 1e-9)
    }

    @Test
    fun localDateTimeToMillis() {
        val time = LocalDateTime.of(2026, 12, 16, 9, 30)
        // toMills converts through the system default zone, so the expected value uses the same
        // zone.
        assertEquals(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), time.toMills())
    }

    @Test
    fun apkHashIsMd5OfTheInstalledFile() {
        // The 5000 bytes follow a repeating 0 to 255 pattern. Pointing sourceDir at the temp file
        // makes the hash cover this file, which is compared as lowercase two-digit hex.
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.sourceDir = apk.path
        val expected = MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, Utility.appPackageHashCheck(app))
    }

    @Test
    fun signingKeyHashOfFirstSigner() {
        val signature = Signature("308201a2")
        // SigningInfo has no public constructor, so it is built by reflection. The expected value
        // is the Base64 of the SHA-256 of the first signer's bytes, followed by a newline.
        val info = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(info).setSignatures(arrayOf(signature))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest) + "\n", Utility.appPackageSignCheck(app))
    }

    @Test
    fun exifOrientation() {
        assertEquals(90f, Utility.imageExifInterface(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(180f, Utility.imageExifInterface(ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(270f, Utility.imageExifInterface(ExifInterface.ORIENTATION_ROTATE_270))
        // Only the rotation tags map to degrees. Other tags, such as a horizontal flip, give 0.
        assertEquals(0f, Utility.imageExifInterface(ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
    }

    @Test
    fun resizeKeepsRatioOnTheLongerSide() {
        // The longer side becomes 100 and the shorter side keeps the ratio: 400x300 gives 100 by
        // 300*100/400 = 75, and portrait gives the mirror result.
        val landscape = Utility.resizeBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 100f, 0f)
        assertEquals(100 to 75, landscape.width to landscape.height)
        val portrait = Utility.resizeBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 100f, 0f)
        assertEquals(75 to 100, portrait.width to portrait.height)
    }

    @Test
    fun addressTextByViewTypeMemoFlagsAndBlank() {
        // Arguments in order: name, lot address, road address, memo, extra flags, view type,
        // company flags, driver flags, state. View 0 gives the lot address, 1 the road address,
        // and 2 both joined by " / ".
        fun address(viewType: Int, memo: String = "", extra: Int = 0, company: Int = 0, driver: Int = 0, state: Int = 2) =
            Utility.getAddressType("카페", "역삼동 1 카페", "테헤란로 2", memo, extra, viewType, company, driver, state)
        assertEquals("역삼동 1 카페", address(0))
        assertEquals("테헤란로 2", address(1))
        assertEquals("역삼동 1 카페 / 테헤란로 2", address(2))
        assertEquals("역삼동 1 카페 101호", address(0, "101호"))
        val hide = ObjLoginInfoHttp.DRIVER_APP_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_HIDE.value
        // When the company flag hides the memo on a waiting order, the address's last word and the
        // memo give way to " *****". The driver's visible flag overrides this, the extra mask
        // hides it too, and state 4 shows it.
        assertEquals("역삼동 1  *****", address(0, "101호", company = hide))
        assertEquals("역삼동 1 카페 101호",
            address(0, "101호", company = hide, driver = ObjLoginInfoHttp.DRIVER_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_VISIBLE.value))
        assertEquals("역삼동 1  *****", address(0, "101호", extra = ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_MASK_ORDER_ADDR_DETAIL.value))
        assertEquals("역삼동 1 카페 101호", address(0, "101호", company = hide, state = 4))
        // A blank address falls back to the name.
        assertEquals("카페", Utility.getAddressType("카페", " ", "", "", 0, 0, 0, 0, 2))
    }

    @Test
    fun dateFormatOfNullZeroAndTick() {
        // Both null and 0 give an empty string instead of a formatted epoch.
        assertEquals("", Utility.getDateFormatPattern(null, "yyyy"))
        assertEquals("", Utility.getDateFormatPattern(0, "yyyy"))
        assertEquals("2026", Utility.getDateFormatPattern(LocalDateTime.of(2026, 6, 1, 0, 0).toMills(), "yyyy"))
    }

    @Test
    fun polygonDropsClosingPointAndSwapsToLatLng() {
        // Points arrive as longitude then latitude and come out as lat/lng. The closing point that
        // repeats the first is dropped, and 127.0 prints as 127.
        assertEquals("""[{"lat":37.5,"lng":127},{"lat":37.6,"lng":127.1}]""",
            Utility.getJsonStringFromGeographyPolygonString("POLYGON((127.0 37.5, 127.1 37.6, 127.0 37.5))"))
    }

    @Test
    fun koreanParticleByFinalConsonant() {
        // A final consonant picks the first particle (강 → 은), none picks the second (가 → 는), and a
        // word that is not Hangul comes back with no particle.
        assertEquals("강은", Utility.getCompleteWordByJongsung("강", "은", "는"))
        assertEquals("가는", Utility.getCompleteWordByJongsung("가", "은", "는"))
        assertEquals("abc", Utility.getCompleteWordByJongsung("abc", "은", "는"))
    }

    @Test
    fun permissionCheckGrantedOrAsked() {
        val activity = Robolectric.buildActivity(TermActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(Utility.checkPermission(activity, Manifest.permission.CAMERA))
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertFalse(Utility.checkPermission(activity, Manifest.permission.CAMERA))
        // When the permission is denied, the helper returns false and requests the permission with
        // request code 101.
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun licenceTypeByCode() {
        assertEquals("2종보통", Utility.LicenseType.typeCodeOf(32).typeName)
        // An unlisted code maps to UNKNOWN instead of throwing.
        assertEquals(Utility.LicenseType.UNKNOWN, Utility.LicenseType.typeCodeOf(99))
    }
}
