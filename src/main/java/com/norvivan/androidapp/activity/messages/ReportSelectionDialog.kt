/*
 * Shows a full-screen, non-cancelable list of the active central cluster's consumers or vehicles
 * for one report field passed in through newInstance. onAttach takes the callback from the parent
 * fragment, or else from the host context. onCreate loads the cluster from Bestandsdaten and
 * restores the field from the arguments. onCreateView then picks the ReportSelectionAdapter from
 * the field's type. Either finish button reports the field id to the callback and dismisses the
 * dialog.
 */
package com.norvivan.androidapp.activity.messages

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.adapter.ReportSelectionAdapter
import com.norvivan.androidapp.helper.DiveraException
import com.norvivan.androidapp.helper.DiveraNPException
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.models.Cluster
import com.norvivan.androidapp.models.ReportType
import io.sentry.Sentry

class ReportSelectionDialog : DialogFragment(), View.OnClickListener {

    interface ReportSelectionDialogCallback {
        fun onReportSelectionDoneCallback(string: String)
    }

    var centralCluster: Cluster? = null
    /**
     * onAttach replaces this value, so anything assigned before attaching is overwritten. It
     * becomes null if neither the parent fragment nor the context implements the interface.
     */
    var dialogCallback: ReportSelectionDialogCallback? = null
    var reportField: ReportType.Fields? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback = parentFragment as? ReportSelectionDialogCallback
            ?: (context as? ReportSelectionDialogCallback)
        dialogCallback = callback
    }

    override fun onClick(view: View) {
        val field = reportField
        if (field != null) {
            // Only the field id is passed back. When reportField is null the callback gets
            // nothing, but the dialog still closes.
            dialogCallback?.onReportSelectionDoneCallback(field.id)
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log("ReportSelectionDialog", Log.DEBUG, "onCreate")
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullscreenTheme)
        // With no Bestandsdaten instance, centralCluster stays null, and onCreateView logs and
        // reports that instead of setting an adapter.
        val bData = Bestandsdaten.getInstance(getContext(), false)
        if (bData != null) {
            centralCluster = bData.getCentralCluster(bData.activeUCR)
        }
        // API 33 adds the typed getSerializable. Older versions use the untyped call, and a value
        // of any other type becomes null.
        reportField = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable("arg_report_field", ReportType.Fields::class.java)
        } else {
            val serializable = arguments?.getSerializable("arg_report_field")
            if (serializable is ReportType.Fields) serializable else null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_report_selection, container, false)
        // This turns off dismissal by back press and outside touch, so the finish buttons are the
        // only way to close the dialog.
        dialog?.setCancelable(false)
        val field = reportField
        // A missing field closes the dialog and returns no view.
        if (field == null) {
            Logger.log("ReportSelectionDialog", Log.ERROR, "reportField is null")
            dismiss()
            return null
        }
        val fieldId = field.id
        val headerView = view.findViewById<TextView>(R.id.header)!!
        headerView.text = getString(R.string.report_select_your_choices, field.name)
        val finishTop = view.findViewById<Button>(R.id.topFinished)!!
        val finishBottom = view.findViewById<Button>(R.id.bottomFinished)!!
        finishTop.setOnClickListener(this)
        finishBottom.setOnClickListener(this)
        val reportSelectRV = view.findViewById<RecyclerView>(R.id.rv_report_select)!!
        reportSelectRV.layoutManager = LinearLayoutManager(context)
        reportSelectRV.itemAnimator = DefaultItemAnimator()
        val cluster = centralCluster
        if (cluster != null) {
            val consumers = cluster.consumers
            val vehicles = cluster.vehicles
            when (field.type) {
                // CHECKBOX types pass true and SELECT types pass false as the adapter's third
                // argument, and each gets a copy of the list made by toList. Any other type leaves
                // the list without an adapter.
                ReportType.FieldType.CHECKBOX_PERSON -> reportSelectRV.adapter = ReportSelectionAdapter(fieldId, consumers.toList(), true)
                ReportType.FieldType.CHECKBOX_VEHICLE -> reportSelectRV.adapter = ReportSelectionAdapter(fieldId, vehicles.toList(), true)
                ReportType.FieldType.SELECT_PERSON -> reportSelectRV.adapter = ReportSelectionAdapter(fieldId, consumers.toList(), false)
                ReportType.FieldType.SELECT_VEHICLE -> reportSelectRV.adapter = ReportSelectionAdapter(fieldId, vehicles.toList(), false)
                else -> {
                    Logger.log("ReportSelectionDialog", Log.ERROR, "No matching report field type for adapter")
                    Sentry.captureException(DiveraException("No matching report field type for adapter"))
                }
            }
        } else {
            Logger.log("ReportSelectionDialog", Log.ERROR, "centralCluster null")
            Sentry.captureException(DiveraNPException("centralCluster null", 0))
        }
        return view
    }

    companion object {
        const val TAG = "ReportSelectionDialog"

        @JvmStatic
        fun newInstance(field: ReportType.Fields): ReportSelectionDialog {
            val dialog = ReportSelectionDialog()
            dialog.arguments = Bundle().apply { putSerializable("arg_report_field", field) }
            return dialog
        }
    }
}
