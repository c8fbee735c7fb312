/*
 * Stateless helpers for the driver app: a form-style request body, saving a JPEG to the shared
 * DCIM/order folder, lenient JSON decoding, angle and time conversions, hashes of the installed
 * APK and its signing certificate, EXIF rotation and bitmap scaling, the address text for an
 * order, date formatting, polygon-to-JSON conversion, Korean particle choice, and runtime
 * permission checks. No state is shared; each helper reads only its arguments and the Context or
 * Activity passed in. The float from imageExifInterface has the same degree form that resizeBitmap
 * takes as its angle, so the two can be chained.
 */
package norsaria.driver.mobileapp.tsutility

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import norsaria.driver.mobileapp.`object`.ObjLoginInfoHttp
import norsaria.driver.mobileapp.`object`.ObjOrder
import norsaria.driver.mobileapp.ui.base.BaseActivity

object Utility {
    const val AUTHORITY_PAYSTORY = "SNCAPI_PAYSTORY_VACC_AUTHORITY_79"

    /**
     * [checkBankUserNameFromKpn] 예금주 조회 요청 데이터
     */
    fun checkBankUserNameFromKpn(agencyCd:Int, bankName:String, accountNum:String, userName:String): ByteArray? {
        var data:ByteArray? = null

        try {
            // Fields are joined in a fixed order, and each value is inserted as given; the
            // userName argument is sent under the parameter name accountName.
            data = ("banktransferAgencyCd=${agencyCd}"
                    + "&bankName=${bankName}"
                    + "&accountNum=${accountNum}"
                    + "&accountName=${userName}").toByteArray(Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            // If building fails, data stays null, so callers receive null rather than an
            // exception.
            e.printStackTrace()
        }
        return data
    }

    /**
     * [imageSave]
     * @param context 컨텍스트
     * @param bitmap [Bitmap] 객체
     * @param fileName 파일명
     * @return [Boolean] true : 이미지 저장 성공
     *                   false: 이미지 저장 실패
     */
    fun imageSave(context: Context, bitmap: Bitmap, fileName:String): Boolean {
        // API 29 and up write through MediaStore using RELATIVE_PATH; older versions write the
        // file directly and then register it with the media store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val imageValues =
                ContentValues().apply {
                    put(MediaStore.Images.ImageColumns.TITLE, fileName)
                    put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/order")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                }
            val imageUri: Uri =
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues) ?: return false
            val imageOutputStream: OutputStream? = context.getContentResolver().openOutputStream(imageUri)
            imageOutputStream ?: return false
            // The format is JPEG to match the image/jpeg MIME type above; quality 100 gives the
            // least compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutputStream)
            imageOutputStream.flush()
            imageOutputStream.close()
        }
        else {
            // 28이하에서 수행됨
            val filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + File.separator + "order"
            val file = File(filePath)
            if (!file.exists()) file.mkdirs()
            // On this path the file on disk is named by fileName, which also fills the title and
            // bucket columns.
            val imgFile = File(file, fileName)

            val out = FileOutputStream(imgFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            val values = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.TITLE, fileName)
                put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                put(MediaStore.Images.ImageColumns.BUCKET_ID, fileName)
                // Before API 29, the DATA column points the new media row at the file just
                // written.
                put(MediaStore.Images.ImageColumns.DATA, imgFile.absolutePath)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            // The Uri returned here is not used; once the file is written, the method reports
            // true.
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        return true
    }

    /**
     * A new lenient Json is built on each call: unknown keys are skipped, and coerceInputValues
     * lets nulls or unknown enum values fall back to property defaults. Because R is reified,
     * callers write text.convertToDataClass<T>() without passing a class, and parse errors reach
     * the caller as exceptions.
     */
    internal inline fun <reified R> String.convertToDataClass(): R {
        return Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }.decodeFromString<R>(this)
    }

    /**
     * [degreeToRadian] 각도를 라디안 값으로 변환
     * @param degree 각도
     * @return [Double] 라디안
     */
    fun degreeToRadian(degree:Double): Double {
        // Example: 180.0 gives π, about 3.14159.
        return Math.toRadians(degree)
    }

    /**
     * [radianToDegree] 라디안을 각도 값으로 변환
     * @param radian 라디안
     * @return [Double] 각도
     */
    fun radianToDegree(radian:Double): Double {
        return Math.toDegrees(radian)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun LocalDateTime.toMills(): Long {
        // The value is read in the device's current default zone, so the same date-time gives
        // different millis if that zone changes.
        return atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /**
     * Reads the installed base APK at sourceDir in 2048-byte chunks and returns its MD5 as 32
     * lowercase hex characters, or an empty string if any step throws.
     */
    fun appPackageHashCheck(context: Context): String {
        //앱 패키지 명

        val packageName = context.packageName

        val pm = context.packageManager
        try {
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                ) else pm.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            val apkPath = packageInfo.applicationInfo.sourceDir
            val inputStream: InputStream = FileInputStream(apkPath)
            val messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.reset()
            val byteArray = ByteArray(2048)
            var len = 0
            // use closes the stream when reading ends or throws.
            inputStream.use {
                while ((inputStream.read(byteArray).also { len = it }) != -1) {
                    messageDigest.update(byteArray, 0, len)
                }
            }
            val digestBytes: ByteArray = messageDigest.digest()

            //To digest String
            val sb = StringBuffer()
            for (b in digestBytes) {
                // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded
                // pair: byte -1 gives 0xff+0x100, "1ff", then "ff", and byte 5 gives "105", then
                // "05".
                val str = Integer.toString((b.toInt() and 0xff) + 0x100, 16)
                sb.append(str.substring(1))
            }
            return sb.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * Returns the Base64 SHA-256 of the first signing certificate, or an empty string on any
     * exception.
     */
    fun appPackageSignCheck(context: Context): String {
        val pm = context.packageManager
        val packageName = context.packageName
        val packageInfo: PackageInfo

        try {
            // From Tiramisu on, the flag is wrapped in PackageInfoFlags; from P, the int
            // GET_SIGNING_CERTIFICATES is used; below P, only GET_SIGNATURES fills the field read
            // below.
            packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                ) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ) else pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

            val signatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo.apkContentsSigners else packageInfo.signatures
            // Only index 0 is hashed, so any further signers are ignored; an empty array throws,
            // which the catch blocks turn into an empty string.
            val cert = signatures[0]?.toByteArray()
            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            md.update(cert)
            // Base64.DEFAULT adds a trailing newline, so a value compared against this must match
            // that form.
            return Base64.encodeToString(md.digest(), Base64.DEFAULT)

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * [imageExifInterface]
     * @param orientation [Int] 카메라 회전 각도
     * @return [Float] 카메라 회전 각도
     */
    fun imageExifInterface(orientation:Int): Float {
        // Only the three rotation constants map to an angle; flips, transposes and undefined
        // orientation all give 0f.
        return when(orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90f
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180f
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270f
            }
            else -> {
                0f
            }
        }
    }

    /**
     * [resizeBitmap] 긴 변을 size에 맞춰 회전 및 크기 조정
     */
    fun resizeBitmap(src: Bitmap, size:Float, angle:Float): Bitmap {
        val width: Int = src.width
        val height: Int = src.height

        val resizeWidth:Float
        val resizeHeight:Float

        // Only a strictly wider image takes the first branch; a square one takes the else branch
        // and becomes size by size either way.
        if(width > height) {
            resizeWidth = size
            resizeHeight = height * (resizeWidth / width)
        } else {
            resizeHeight = size
            resizeWidth= width * (resizeHeight / height)
        }

        // Calculate the scale
        val scaleWidth:Float = resizeWidth / width
        // Example: 4000×3000 with size 1000 gives 1000×750, and both scales are 0.25, so the
        // aspect ratio is kept.
        val scaleHeight:Float = resizeHeight / height

        // create a matrix for the manipulation
        val matrix = Matrix()
        // The scale is uniform, so rotating before scaling does not change the output size; at 90
        // or 270 degrees the 4000×3000 example comes out 750×1000.
        matrix.postRotate(angle)
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight)


        // recreate the new Bitmap
        val resizedBitmap = Bitmap.createBitmap(src, 0, 0,
            width, height, matrix, true)

        // With angle 0 and size equal to the long side, the matrix is identity and Android can
        // return src itself, so recycling src may also recycle the result.
        return resizedBitmap
    }

    /**
     * [getAddressType] 주소 타입 반환
     * @param locateName 업체명
     * @param locateAddress 업체주소
     * @param roadAddress 도로명주소
     * @param locateMemo 업체주소 메모
     * @param extraFlag 추가 플래그
     * @param addressViewType 주소 표시 형태
     *                        -> 0: 지번주소 / 1: 도로명주소 / 2. 지번주소+도로명주소
     * @param companyDriverAppConfigFlag 회사, 기사앱 설정 flag
     * @param driverConfigFlag 기사별 설정 플래그
     * @param orderStateCode 주문 상태 코드
     * @param isDpt 출발지 컨텐츠 여부
     */
    fun getAddressType(locateName:String, locateAddress:String, roadAddress:String, locateMemo:String = "", extraFlag:Int, addressViewType:Int, companyDriverAppConfigFlag:Int, driverConfigFlag:Int, orderStateCode: Int, isDpt:Boolean = false):String {


        // View type 1 prefers the road address, type 2 shows both addresses, and any other value
        // uses the jibun address; types 1 and 2 fall back to the jibun address when the road
        // address is empty.
        val address = when(addressViewType) {
            1-> {
                if(roadAddress.isNotEmpty()) {
                    roadAddress
                } else {
                    locateAddress
                }
            }
            2-> {
                if(roadAddress.isNotEmpty()) {
                    "$locateAddress / $roadAddress"
                } else {
                    locateAddress
                }
            }
            else-> {
                locateAddress
            }
        }
        // With no memo, the flags and state are ignored, and the chosen address is used as is.
        val resultAddress = if(locateMemo.isEmpty()) {
            address
        } else {
            //오더 내용 전달
            /**
             * 기사 픽업 및 운송 중 상태에서 업체 & 회사 설정, 기사 member 설정에 따라서 info 내용 노출여부 변경
             */
            if(3 < orderStateCode || isDpt) {
                "$address $locateMemo"
            } else {
                // At state 3 or below, on arrival content, the memo is masked when the company
                // hides arrival memos and the driver's visible bit is off, or when the extra flag
                // has the address-detail bit. States above 3 and departure content show the memo.
                if(((companyDriverAppConfigFlag and ObjLoginInfoHttp.DRIVER_APP_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_HIDE.value) > 0 &&
                    (driverConfigFlag and ObjLoginInfoHttp.DRIVER_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_VISIBLE.value) <= 0)
                    ||
                    ((ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_MASK_ORDER_ADDR_DETAIL.value and extraFlag) > 0)) {
                    // If the jibun address holds nothing but the company name, the name stays;
                    // otherwise it is cut out. Example: name "ABC", address "Seoul 1 ABC", view
                    // type 0 gives "Seoul 1  *****".
                    val strAddress = if(locateAddress.replace(locateName, "").trim().isEmpty()){                       address
                    } else {
                        address.replace(locateName, "")
                    }
                    "$strAddress *****"
                } else {
                    "$address $locateMemo"
                }
            }
        }

        // A blank result, such as empty addresses with no memo, falls back to the company name.
        return if(resultAddress.trim().isEmpty()) {
            locateName
        } else {
            resultAddress
        }
    }

    /**
     * [getDateFormatPattern]
     * @param tick [Long] 시작시간
     * @param pattern [String] 변경할 포멧 형식
     * @return [String] 시작시간
     */
    fun getDateFormatPattern(tick:Long?, pattern:String): String {
        // Null, zero and negative ticks give an empty string; formatting uses the default locale
        // and zone, and an invalid pattern throws.
        return if(tick!=null && 0<tick) {
            val date = Date(tick)
            SimpleDateFormat(pattern).format(date)
        } else {
            ""
        }
    }

    /**
     * [getJsonStringFromGeographyPolygonString]
     * @param geographyPolygonString [String] Polygon 좌표 데이터
     * @return [String] Json Data String
     */
    fun getJsonStringFromGeographyPolygonString(geographyPolygonString:String): String {
        // Removing the keyword and all parentheses leaves "x y, x y, ...". For example,
        // "POLYGON((127.0 37.5, 127.1 37.5, 127.0 37.5))" becomes three comma-separated pairs.
        val replacePolygonString =
            geographyPolygonString.replace("POLYGON", "").replace(")", "").replace("(", "")

        return JSONArray().apply {
            replacePolygonString.split(",").let { latlngList ->

                val loop: Int = latlngList.size - 1


                // The loop stops before the last entry, which in a closed WKT ring repeats the
                // first point; the example above yields two objects.
                for (i in 0 until loop) {
                    val latlngString = latlngList[i].trim()
                    val data = latlngString.split(" ")

                    if (1 < data.size) {
                        //put JsonObject
                        val jsonObject = JSONObject()
                        // WKT pairs are longitude then latitude, so index 1 is lat; a non-numeric
                        // token throws NumberFormatException to the caller.
                        jsonObject.put("lat", data[1].toDouble())
                        jsonObject.put("lng", data[0].toDouble())

                        put(jsonObject)
                    }
                }
            }
        }.toString()
    }

    /**
     * Appends firstValue when the last Hangul syllable has a final consonant, otherwise
     * secondValue. Syllables from 0xAC00 to 0xD7A3 repeat finals in steps of 28, so the remainder
     * is the final index, and 0 means none: '가' gives secondValue, '각' gives firstValue.
     */
    fun getCompleteWordByJongsung(name: String, firstValue: String, secondValue: String): String {
        // An empty name throws here.
        val lastChar = name[name.length - 1]
        val uniVal = lastChar.code

        if(uniVal in 0xAC00..0xD7A3){
            val last = (uniVal - 0xAC00) % 28
            val suffix = if (last > 0) firstValue else secondValue
            return name + suffix
        }
        // When the last character is not a Hangul syllable, such as a digit or Latin letter, no
        // particle is added.
        return name
    }

    /**
     * Returns true only if the permission is already granted; otherwise it starts the system
     * request with code 101 and returns false, so the activity must handle result 101 to continue.
     */
    fun checkPermission(activity:BaseActivity, permission:String): Boolean {

        // Verify that the requested permission has been granted.
        return if(ContextCompat.checkSelfPermission(activity.applicationContext, permission) != PackageManager.PERMISSION_GRANTED) {
            // 권한이 없는 경우
            // 권한 요청

            ActivityCompat.requestPermissions(
                activity, arrayOf(permission), 101
            ) // 권한 창 요청시 액티비티 , 
            false
        } else {
            //권한이 있는 경우
            true
        }
    }


    /**
     * [LicenseType] 면허종류
     */

    enum class LicenseType(val typeCode:Int, val typeName:String) {
        /**
         * Type codes are not contiguous: 11 to 16, then 32, 33 and 38, with 0 for unknown.
         */
        FIRST_LARGE(typeCode = 11, typeName = "1종대형")
        ,FIRST_NORMAL(typeCode = 12, typeName = "1종보통")
        ,FIRST_SMALL(typeCode = 13, typeName = "소형1종")
        ,LARGE_TOW_TRUCK(typeCode = 14, typeName = "대형견인차(트레일러)")
        ,RESCUE_VEHICLE(typeCode = 15, typeName = "구난차(레커)")
        ,SMALL_TOW_TRUCK(typeCode = 16, typeName = "소형견인차")
        ,SECOND_NORMAL(typeCode = 32, typeName = "2종보통")
        ,SECOND_SMALL(typeCode = 33, typeName = "2종소형")
        ,SECOND_MOTORCYCLE(typeCode = 38, typeName = "2종원자")
        ,UNKNOWN(typeCode = 0, typeName = "미지정")
        ;

        companion object {
            /**
             * Any code not listed, including 0, resolves to UNKNOWN rather than throwing.
             */
            fun typeCodeOf(typeCode:Int): LicenseType {
                return LicenseType.values().firstOrNull {
                    it.typeCode == typeCode
                }?: UNKNOWN
            }
        }

    }



}
