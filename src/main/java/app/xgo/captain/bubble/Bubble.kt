package app.xgo.captain.bubble

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.xgo.captain.MainActivity
import app.xgo.captain.R
import app.xgo.captain.core.Offer
import app.xgo.captain.format.Fmt
import kotlin.math.abs
import kotlin.math.max

/**
 * The floating head. All views are code-built (no XML) and added to a WindowManager
 * overlay. Draggable: a tap opens the app/fires the offer card; dragging near the
 * bottom-center ✕ dismisses it (until the next offer event).
 */
class Bubble(private val context: Context, private val actions: BubbleActions) {

    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = context.resources.displayMetrics.density
    private val size = (46 * density).toInt()
    private val margin = (6 * density).toInt()

    private var bubble: ImageView? = null
    private var bubbleLp: WindowManager.LayoutParams? = null
    private var dismiss: View? = null
    private var card: View? = null
    private var lastX = -1
    private var lastY = -1
    private var dismissed = false
    private var lastOfferId: Long? = null
    private var pulse: ObjectAnimator? = null
    private var cardShownAt = 0L
    private var ring: GradientDrawable? = null
    private var pill: TextView? = null
    private var pillLp: WindowManager.LayoutParams? = null
    private var state: BubbleState? = null
    private var cardCountdown: TextView? = null
    private val gold = 0xFFD4AF37.toInt()
    private val black = 0xFF0A0A0A.toInt()
    private val surface = 0xFF121212.toInt()
    private val ink = 0xFFF5F1E6.toInt()
    private val muted = 0xFFA69F8E.toInt()

    fun canDraw() = Settings.canDrawOverlays(context)

    /** Apply a new UI snapshot. [show] = should the bubble be visible right now. */
    fun update(show: Boolean, s: BubbleState) {
        state = s

        // A fresh offer revives the bubble even if the user dismissed an older one.
        val fresh = s.offer?.takeIf { it.id != lastOfferId }
        if (fresh != null) dismissed = false
        lastOfferId = s.offer?.id

        if (!show || dismissed) {
            detach()
            return
        }
        attach()
        applyRing()
        setPill(s.pill)
        if (card != null) {
            if (s.offer == null && s.rideId == null) hideCard()
            // An open offer card is rebuilt for a different offer, so its price and buttons act on it.
            else if (fresh != null && cardCountdown != null) showOfferCard(fresh)
            // While an offer card stays open, tick its countdown from the snapshot
            // instead of rebuilding the card (which would reset the tap grace window).
            cardCountdown?.text = s.offerLeft?.let { "باقي $it ثانية" } ?: ""
        }
    }

    private fun applyRing() {
        val s = state ?: return
        val color = when {
            s.gpsBad -> 0xFFD93B30.toInt()
            s.offer != null || s.rideId != null -> gold
            else -> 0xFF2E9E5B.toInt()
        }
        ring?.setStroke((4 * density).toInt(), color)
        val b = bubble ?: return
        if ((s.offer != null) && pulse == null) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(
                b,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f),
            ).apply { duration = 500; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; start() }
        } else if (s.offer == null) {
            pulse?.cancel(); pulse = null; b.scaleX = 1f; b.scaleY = 1f
        }
    }

    private fun setPill(text: String?) {
        if (text == null || bubble == null) { removePill(); return }
        val p = pill
        if (p == null) {
            val tv = TextView(context).apply {
                textSize = 12f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(gold); setPadding((8 * density).toInt(), (2 * density).toInt(), (8 * density).toInt(), (2 * density).toInt())
                background = GradientDrawable().apply { cornerRadius = 10 * density; setColor(0xEE0E0E0E.toInt()) }
                textDirection = View.TEXT_DIRECTION_RTL; setText(text)
            }
            val lp = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.TOP or Gravity.START; flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE }
            pill = tv; pillLp = lp
            placePill()
            try { wm.addView(tv, lp) } catch (_: Throwable) {}
        } else {
            if (p.text.toString() != text) p.text = text
            movePill()
        }
    }

    private fun placePill() {
        val p = pill ?: return; val lp = pillLp ?: return; val blp = bubbleLp ?: return
        p.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val sw = context.resources.displayMetrics.widthPixels
        lp.x = (blp.x + size / 2 - p.measuredWidth / 2).coerceIn(0, max(0, sw - p.measuredWidth))
        lp.y = blp.y + size + (3 * density).toInt()
    }

    private fun movePill() {
        val p = pill ?: return; placePill()
        val lp = pillLp ?: return
        try { wm.updateViewLayout(p, lp) } catch (_: Throwable) {}
    }

    private fun removePill() {
        pill?.let { try { wm.removeView(it) } catch (_: Throwable) {} }
        pill = null; pillLp = null
    }

    private fun attach() {
        if (bubble != null || !canDraw()) return

        val ringDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(black)
        }
        val view = ImageView(context).apply {
            setImageResource(R.drawable.bubble_logo); scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true; background = ringDrawable
            setPadding((7 * density).toInt(), (7 * density).toInt(), (7 * density).toInt(), (7 * density).toInt())
            elevation = 8 * density; contentDescription = context.getString(R.string.app_name)
        }

        val dm = context.resources.displayMetrics
        val lp = params(size, size).apply {
            gravity = Gravity.TOP or Gravity.START
            x = if (lastX < 0) dm.widthPixels - size - margin else lastX
            y = if (lastY < 0) dm.heightPixels / 3 else lastY
        }

        var sx = 0f; var sy = 0f; var px = 0; var py = 0; var moved = false
        view.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; px = lp.x; py = lp.y; moved = false; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - sx; val dy = e.rawY - sy
                    if (!moved && abs(dx) + abs(dy) > 12 * density) { moved = true; hideCard(); showDismiss() }
                    if (moved) { lp.x = px + dx.toInt(); lp.y = py + dy.toInt(); try { wm.updateViewLayout(view, lp) } catch (_: Throwable) {}; movePill() }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    hideDismiss()
                    // A cancelled gesture is no tap.
                    if (!moved) { if (e.actionMasked == MotionEvent.ACTION_UP) tap(); true }
                    else {
                        if (BubbleMath.overDismiss(
                                lp.x + size / 2,
                                lp.y + size / 2,
                                dm.widthPixels / 2,
                                dm.heightPixels - (90 * density).toInt(),
                                (70 * density).toInt(),
                            )
                        ) { dismissed = true; detach(); true }
                        else {
                            lp.x = BubbleMath.snapX(lp.x, size, dm.widthPixels, margin)
                            lp.y = BubbleMath.clampY(lp.y, size, dm.heightPixels, (24 * density).toInt(), (48 * density).toInt())
                            lastX = lp.x; lastY = lp.y
                            try { wm.updateViewLayout(view, lp) } catch (_: Throwable) {}; movePill(); true
                        }
                    }
                }
                else -> false
            }
        }
        try { wm.addView(view, lp); bubble = view; ring = ringDrawable; bubbleLp = lp } catch (_: Throwable) {}
    }

    fun detach() {
        hideDismiss(); hideCard(); pulse?.cancel(); pulse = null; removePill()
        bubble?.let { try { wm.removeView(it) } catch (_: Throwable) {} }
        bubble = null; ring = null; bubbleLp = null
    }

    private fun tap() {
        val s = state ?: return
        val o = s.offer
        when {
            o != null -> if (card == null) showOfferCard(o) else hideCard()
            s.rideId != null -> if (card == null) showRideCard(s) else hideCard()
            s.gpsBad -> { // open the system location settings
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> openApp()
        }
    }

    private fun tv(t: String, sz: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = t; textSize = sz; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD)
        textDirection = View.TEXT_DIRECTION_RTL
    }

    private fun btn(label: String, bg: Int, fg: Int, weight: Float, guard: Boolean, onClick: () -> Unit) =
        TextView(context).apply {
            text = label; textSize = 16f; setTextColor(fg); gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply { cornerRadius = 14 * density; setColor(bg) }
            setOnClickListener { if (!guard || BubbleMath.tapAllowed(cardShownAt, System.currentTimeMillis())) { onClick(); hideCard() } }
            layoutParams = LinearLayout.LayoutParams(0, (50 * density).toInt(), weight).apply {
                marginEnd = (8 * density).toInt()
            }
        }

    private fun cardBox(build: LinearLayout.() -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        val p = (14 * density).toInt(); setPadding(p, p, p, p)
        background = GradientDrawable().apply { cornerRadius = 20 * density; setColor(surface); setStroke((2 * density).toInt(), gold) }
        elevation = 12 * density
        build()
    }

    private fun showCard(box: View) {
        val lp = params(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM; y = (24 * density).toInt(); horizontalMargin = 0.03f
        }
        try { wm.addView(box, lp); card = box; cardShownAt = System.currentTimeMillis() } catch (_: Throwable) {}
    }

    private fun showOfferCard(o: Offer) {
        hideCard()
        val countdown = tv(state?.offerLeft?.let { "باقي $it ثانية" } ?: "", 12f, muted)
        cardCountdown = countdown
        showCard(cardBox {
            addView(tv(o.price?.let { "${Fmt.num(it)} ل.س" } ?: "—", 22f, gold, true))
            o.distanceKm?.let { addView(tv("مسافة الرحلة ${Fmt.dist(it)}", 12f, muted)) }
            addView(countdown)
            addView(tv("● ${o.fromText?.takeIf { it.isNotEmpty() } ?: "بلا عنوان"}", 14f, ink))
            addView(tv("● ${o.toText?.takeIf { it.isNotEmpty() } ?: "الوجهة مو محددة"}", 14f, ink))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
                setPadding(0, (12 * density).toInt(), 0, 0)
                addView(btn("✓ اقبل", gold, black, 1.4f, true) { actions.accept(o.id) })
                addView(btn("✕ اعتذر", 0x33D93B30, 0xFFF3A08D.toInt(), 1f, true) { actions.decline(o.id) })
            })
            addView(tv("افتح التطبيق", 12f, muted).apply {
                gravity = Gravity.CENTER; setPadding(0, (10 * density).toInt(), 0, 0)
                setOnClickListener { hideCard(); openApp() }
            })
        })
    }

    private fun showRideCard(s: BubbleState) {
        hideCard()
        showCard(cardBox {
            addView(tv(when (s.rideStatus) {
                "ASSIGNED" -> "رايح لعند الزبون"; "ARRIVED" -> "وصلت — ناطر الزبون"; else -> "بالمشوار"
            }, 12f, muted))
            addView(tv(when (s.rideStatus) { "ASSIGNED" -> s.rideFrom; else -> s.rideTo }?.takeIf { it.isNotEmpty() } ?: "—", 15f, ink, true))
            s.pill?.let { addView(tv(it, 13f, gold, true)) }
            s.rideStep?.let { label ->
                addView(LinearLayout(context).apply {
                    setPadding(0, (10 * density).toInt(), 0, 0)
                    addView(btn(label, 0xFF2E9E5B.toInt(), 0xFFFFFFFF.toInt(), 1f, false) { actions.step() })
                })
            }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
                setPadding(0, (8 * density).toInt(), 0, 0)
                addView(btn("🧭 المشوار", gold, black, 1f, false) { actions.openRide(s.rideId) })
                s.clientPhone?.let { phone ->
                    addView(btn("📞 اتصل", 0xFF3A3631.toInt(), ink, 1f, false) {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${phone.removePrefix("+")}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    })
                }
            })
        })
    }
    private fun hideCard() { card?.let { try { wm.removeView(it) } catch (_: Throwable) {} }; card = null; cardCountdown = null }

    private fun showDismiss() {
        if (dismiss != null) return
        val size = (60 * density).toInt()
        val tv = TextView(context).apply {
            text = "×"; textSize = 26f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()); setStroke((2 * density).toInt(), 0xB3FFFFFF.toInt()) }
        }
        val lp = params(size, size).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = (60 * density).toInt()
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE }
        try { wm.addView(tv, lp) } catch (_: Throwable) {}
        dismiss = tv
    }
    private fun hideDismiss() { dismiss?.let { try { wm.removeView(it) } catch (_: Throwable) {} }; dismiss = null }

    fun openApp() {
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    private fun params(w: Int, h: Int) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    )
}
