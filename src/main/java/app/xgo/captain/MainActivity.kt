package app.xgo.captain

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.xgo.captain.account.MenuPages
import app.xgo.captain.core.Core
import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so Core is looked up on first use rather than during construction.
     */
    internal val core by lazy { Core.get(this) }
    private var permWait: CompletableDeferred<Boolean>? = null
    private var camWait: CompletableDeferred<Boolean>? = null
    internal var notifAsked = false
    private var lastUpdateCheck = 0L

    // 通知权限请求
    internal val notifLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * Either location grant counts as success, so coarse-only access still completes the wait with
     * true.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { r ->
        permWait?.complete(
            r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                r[Manifest.permission.ACCESS_COARSE_LOCATION] == true,
        )
        // Cleared after completing so a later result cannot reach a deferred that has already been
        // answered.
        permWait = null
    }

    /** 应用内更新：下载地址与版本名。 */
    private val updateUrl = mutableStateOf<String?>(null)
    private val updateName = mutableStateOf("")

    /** 相册选图 → 上传。 */
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            core.photo.upload {
                // Throws if the resolver yields no stream, and the whole file is read into memory.
                contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
        }
    }

    /** PDF 账单选取 → 转发 uploadReceipt（文件名、类型、大小与内容）。 */
    private val pdfPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            var name = ""
            var size = 0L
            // Metadata failures are swallowed, so the upload still runs with an empty name and
            // size 0.
            runCatching {
                contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        // getColumnIndex returns -1 when the provider lacks the column, so each
                        // read is guarded.
                        if (ni >= 0) c.getString(ni)?.let { name = it }
                        val si = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                        if (si >= 0) size = c.getLong(si)
                    }
                }
            }
            core.wallet.uploadReceipt(
                fileName = name,
                mime = contentResolver.getType(uri),
                fileSize = size,
                readBytes = {
                    contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                },
                onDone = { core.sheets.close("ok") },
            )
        }
    }

    /** 相机权限请求结果 → 完成 camWait（拒绝为 false）。 */
    private val camLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { g ->
        camWait?.complete(g)
        // Reset after completing, so the next camera request needs a fresh deferred.
        camWait = null
    }

    /** 抽屉是否打开。 */
    private var drawerOpen by mutableStateOf(false)

    /** 账号菜单页状态。 */
    private val menuPages by lazy {
        val p = MenuPages(
            core.api, lifecycleScope, core.sheets,
            this::handleMenuPagesFirst,
            this::handleMenuPagesSecond,
        )
        p.setOnOpenTiers { core.shop.loadContests() } // 进 Tiers 才拉满注册赛
        p
    }

}
