/*
 * Shows a wallet screen as a RecyclerView list that mixes one balance-summary row with rows of
 * receive and send buttons. setItems stores the list, getItemViewType maps each entry's class to a
 * view type, and onCreateViewHolder and onBindViewHolder use that type to pick the layout and the
 * configure method. The balance row reads the alias, prices and currency from shared preferences,
 * draws a QR code of the wallet's account id, and turns the balance into a fiat amount. Clicks go
 * to two optional listeners. Set them before rows are bound, because a listener set later misses
 * the views handed over during binding.
 */
package com.synebex.stellarwallet.adapters

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.preference.PreferenceManager
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.app.rcn.R
import com.app.rcn.utils.Prefs
import com.app.rcn.utils.Utils
import com.synebex.stellarwallet.WalletApplication
import com.synebex.stellarwallet.models.TotalBalance
import com.synebex.stellarwallet.models.Transaction
import com.synebex.stellarwallet.models.WalletState
import com.synebex.stellarwallet.utils.StringFormat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.math.BigDecimal
import java.math.RoundingMode

class WalletRecyclerViewAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each holds balance × price from the latest balance bind. They keep their value between
     * binds, so the fallback in the catch block can show a figure from an earlier bind if parsing
     * fails before they are reassigned.
     */
    private var krxVal: Double = 0.toDouble()
    private var lumensVal: Double = 0.toDouble()

    /**
     * The value is the view type id that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder compare against.
     */
    enum class TransactionViewType(val value: Int) {
        TOTAL(0),
        TRANSACTION(1)
    }

    private var onAssetsDropdownListener: OnAssetDropdownListener? = null
    private var onLearnMoreListener: OnLearnMoreButtonListener? = null
    /**
     * setItems keeps the caller's list reference and does not notify the RecyclerView, so a new
     * list appears only after the caller triggers a notify.
     */
    private var items: ArrayList<Any>? = null // TotalBalance and Transaction entries
    fun setItems(list: ArrayList<Any>) {
        this.items = list

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder

        // Any view type other than TOTAL gets the transaction layout.
        if (viewType == TransactionViewType.TOTAL.value) {
            view = inflater.inflate(R.layout.item_total_balance, parent, false)
            viewHolder = TotalBalanceViewHolder(view)
        } else {
            view = inflater.inflate(R.layout.item_transaction_view, parent, false)
            viewHolder = TransactionViewHolder(view)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        // A null list means zero rows, so nothing is bound before setItems is called.
        if (items == null)
            return 0
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        if (items != null) {
            return when {
                items!![position] is TotalBalance -> TransactionViewType.TOTAL.value
                items!![position] is Transaction -> TransactionViewType.TRANSACTION.value
                else -> 0
            }
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's own view type is used, so the cast below always matches the holder that
        // onCreateViewHolder built.
        val viewHolderType = holder.itemViewType
        if (viewHolderType == TransactionViewType.TOTAL.value) {
            this.configureTotalBalanceViewHolder(holder as WalletRecyclerViewAdapter.TotalBalanceViewHolder, position)
        } else if (viewHolderType == TransactionViewType.TRANSACTION.value) {
            this.configureTransactionViewHolder(holder as WalletRecyclerViewAdapter.TransactionViewHolder, position)
        }
    }


    interface OnAssetDropdownListener {
        fun onAssetDropdownClicked(view: View, position: Int)
    }


    interface OnLearnMoreButtonListener {
        /**
         * The action argument of onTransactionButtonClicked is 1 for receive and 2 for send. The
         * two reference methods get the button views again on every transaction-row bind.
         */
        fun onLearnMoreButtonClicked(view: View, assetCode: String, issuer: String?, position: Int)
        fun onLoadBalanceClicked(view: View, position: Int)
        fun onTransactionButtonClicked(view: View, action: Int)
        fun referenceReceiveView(view: TextView)
        fun referenceSendView(view: TextView)


    }

    fun setOnAssetDropdownListener(listener: OnAssetDropdownListener) {
        this.onAssetsDropdownListener = listener
    }

    fun setOnLearnMoreButtonListener(listener: OnLearnMoreButtonListener) {
        this.onLearnMoreListener = listener
    }

    private fun configureTotalBalanceViewHolder(viewHolder: TotalBalanceViewHolder, position: Int) {
        try {
            val totalBalance = items!![position] as TotalBalance
            // The raw balance is shown first. The fiat block below overwrites it only for "Stellar
            // Lumens" or "KRX" when the balance is not updating.
            viewHolder.amountBalanceTextView.setText(totalBalance.balance)

            var assetCode = totalBalance.assetCode
            assetCode = getVisibleAssetCode(assetCode)

            viewHolder.username.text = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid_alias", "")

            val publicAddress = WalletApplication.wallet.stellarAccountId
            // The wallet's account id must be set before this row is bound. A null id throws here,
            // and only ClassCastException is caught below.
            generateQRCode(publicAddress!!, viewHolder.imageViewQr, 150)

            // The asset code "native" becomes "XLM". An empty code blanks the asset name and skips
            // the fiat conversion.
            if (assetCode.isEmpty()) {
                viewHolder.assetName.text = ""
                viewHolder.assetName.setVisibility(View.VISIBLE)
            } else {
                val prepareAmount: String

                viewHolder.assetName.setVisibility(View.VISIBLE)
                if (totalBalance.assetName == "Stellar Lumens") {
                    // For example, balance "12.5" for Stellar Lumens gives "12.5 XLM", which is
                    // inserted into the asset_template_2 string.
                    prepareAmount = totalBalance.balance + " XLM"
                } else {
                    prepareAmount = totalBalance.balance + " " + totalBalance.assetName
                }

                viewHolder.assetName.text = String.format(context.getString(R.string.asset_template_2), prepareAmount)


                val amountLowerCase = totalBalance.balance.toLowerCase()
                // A balance that contains "updating" in any letter case is not a number, so the
                // conversion is skipped.
                if (!amountLowerCase.contains("updating")) {
                    try {
                        val krxPrice = Prefs.getPreferenceValueFloat(context, "krx_price")
                        val lumensPrice = Prefs.getPreferenceValueFloat(context, "xlm_price")
                        // Both products are computed for every asset, but only the one matching
                        // the asset name is used. Example: balance "10" with an xlm_price of 0.5
                        // gives lumensVal 5.0.
                        lumensVal = java.lang.Double.valueOf(totalBalance.balance) * lumensPrice
                        krxVal = java.lang.Double.valueOf(totalBalance.balance) * krxPrice
                        val currencyCode = Prefs.getPreferenceValue(context, "currency_code")
                        val currencyAmount = Prefs.getPreferenceValue(context, "currency_amount")

                        val symbol = Utils.getCurrency(currencyCode).symbol

                        if (totalBalance.assetName == "Stellar Lumens") {
                            // The stored currency amount has its symbol removed before parsing.
                            // Example: "$1.20" with symbol "$" gives 1.20 × 5.0 = 6.0, shown as
                            // "$6.00" after HALF_UP rounding to two places through Double.toString
                            // and BigDecimal.
                            val multi = java.lang.Double.valueOf(currencyAmount.replace(symbol, "").trim()) * lumensVal

                            viewHolder.amountBalanceTextView.text = "" + symbol + BigDecimal(java.lang.Double.toString(multi)).setScale(2, RoundingMode.HALF_UP)
                        } else if (totalBalance.assetName == "KRX") {
                            val multi = java.lang.Double.valueOf(currencyAmount.replace(symbol, "").trim()) * krxVal
                            viewHolder.amountBalanceTextView.text = "" + symbol + BigDecimal(java.lang.Double.toString(multi)).setScale(2, RoundingMode.HALF_UP)
                        }

                    } catch (e: Exception) {
                        // Any failure above, such as a parse error or an unknown currency code,
                        // falls back to a "$" prefix on the unconverted product.
                        if (totalBalance.assetName == "Stellar Lumens") {
                            viewHolder.amountBalanceTextView.text = "$" + BigDecimal(java.lang.Double.toString(lumensVal)).setScale(2, RoundingMode.HALF_UP)
                        } else if (totalBalance.assetName == "KRX") {
                            viewHolder.amountBalanceTextView.text = "$" + BigDecimal(java.lang.Double.toString(krxVal)).setScale(2, RoundingMode.HALF_UP)
                        }
                    }
                }
            }

            // Every state currently sets the same white background.
            when (totalBalance.state) {
                WalletState.NOT_FUNDED, WalletState.ERROR -> {
                    viewHolder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                WalletState.ACTIVE -> {
                    viewHolder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                WalletState.UPDATING -> {
                    viewHolder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
            }

        } catch (castError: ClassCastException) {
            castError.printStackTrace()
        }

    }

    /**
     * Sends broadcast wallet
     * @param balance The balance amount
     * @param pubAddress The public address
     * @param format The asset format
     * @param amount The amount extra
     */
    private fun sendBroadcastWallet(balance: String, pubAddress: String, format: String, amount: String) {
        // The broadcast is implicit, with no target component, so each receiver registered for the
        // "broadcast.wallet" action gets the four string extras.
        val walletIntent = Intent()
        walletIntent.action = "broadcast.wallet"
        walletIntent.putExtra("balance", balance)
        walletIntent.putExtra("pubAddress", pubAddress)
        walletIntent.putExtra("format", format)
        walletIntent.putExtra("amount", amount)
        context.sendBroadcast(walletIntent)
    }

    private fun generateQRCode(address: String, imageViewQr: ImageView, size: Int) {
        val barcodeEncoder = BarcodeEncoder()
        // The QR bitmap is size × size pixels (150 here) and is encoded again on every bind of the
        // balance row.
        val bitmap = barcodeEncoder.encodeBitmap(address, BarcodeFormat.QR_CODE, size, size)
        imageViewQr.setImageBitmap(bitmap)
    }


    private fun tintProgressBar(progressBar: ProgressBar, @ColorInt color: Int) {
        // Before Lollipop the drawable is wrapped so DrawableCompat can tint it, then unwrapped
        // back onto the bar. Newer versions apply an SRC_IN color filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val drawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)
            DrawableCompat.setTint(drawable, color)
            progressBar.indeterminateDrawable = DrawableCompat.unwrap(drawable)
        } else {
            progressBar.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun configureTransactionViewHolder(viewHolder: TransactionViewHolder, position: Int) {
        // Every bind hands the current button views to the listener again and replaces their click
        // listeners. The position is not used, so all transaction rows behave the same.
        onLearnMoreListener?.referenceReceiveView(viewHolder.receive)
        onLearnMoreListener?.referenceSendView(viewHolder.send)

        viewHolder.receive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onLearnMoreListener?.onTransactionButtonClicked(v, 1)
            }
        })

        viewHolder.send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onLearnMoreListener?.onTransactionButtonClicked(v, 2)
            }
        })
    }


    private fun getVisibleAssetCode(assetCode: String): String {
        return when {
            assetCode == "native" -> "XLM"
            else -> {
                assetCode
            }
        }
    }

    private fun formatNumber4Decimals(amount: String?): String {

        // A null amount shows "--".
        if (amount == null) {
            return "--"
        }

        val amount4Decimals = StringFormat.truncateDecimalPlaces(amount)
        val number = amount4Decimals.toFloat()
        // If the truncated text parses to zero, "< 0.0001" is shown, so a tiny positive amount
        // does not read as zero. An exact "0" also shows "< 0.0001". Text that is not numeric
        // throws from toFloat.
        if (number == 0f) {
            return "< 0.0001"
        }
        return amount4Decimals
    }


    /**
     * Click listeners are installed once when the holder is created. They read adapterPosition at
     * click time, so they report the row's current position even after items move.
     */
    inner class TotalBalanceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var root: View = v.findViewById(R.id.balanceRoot)
        var username: TextView = v.findViewById(R.id.username)
        var imageViewQr: ImageView = v.findViewById(R.id.imageView_qr)
        var balance: TextView
        var amountBalanceTextView: TextView
        var assetName: TextView

        init {
            balance = v.findViewById(R.id.balanceTextView)
            balance.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Unlike the dropdown click, this passes the position without checking for
                    // NO_POSITION.
                    onLearnMoreListener?.onLoadBalanceClicked(balance, adapterPosition)
                }
            })

            amountBalanceTextView = v.findViewById(R.id.amountBalanceTextView)
            amountBalanceTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onAssetsDropdownListener?.let {
                        // the item's root view is passed, not the clicked view
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            it.onAssetDropdownClicked(v, adapterPosition)
                        }


                    }
                }
            })

            assetName = v.findViewById(R.id.assetNameTextView)
            assetName.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Clicking the asset name runs the amount view's listener, so both views open
                    // the same dropdown.
                    amountBalanceTextView.performClick()
                }
            })


        }

    }

    /**
     * These buttons are wired in configureTransactionViewHolder on each bind, not here.
     */
    inner class TransactionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var receive: TextView = v.findViewById(R.id.receive)
        var send: TextView = v.findViewById(R.id.send)
    }


}
