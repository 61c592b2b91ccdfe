/*
 * Exports flashcards to an Excel file chosen by the user's column checkboxes. onCreate wires up
 * the checkboxes and the one or two export buttons. onClick gathers the cards, optionally
 * including those from the bookworm app, and asks for confirmation. It then runs ExcelExporter on
 * a background thread behind a cancellable progress dialog. The workbook is written to a temporary
 * file and moved onto the export path only when the exporter reports success; every outcome is
 * reported back on the UI thread.
 */
package org.zaldeno.anki;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.SimpleSwitch;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

public class AnkiExcelExportActivity extends AppCompatActivity
        implements android.view.View.OnClickListener  {




	/**
	 * The checkbox fields are assigned in onCreate and read from the export worker thread when the
	 * export starts, so onCreate must run before any click.
	 */
	private CheckBox noteCheckBox;

    private CheckBox faCheckBox;

    private CheckBox oxfordCheckBox;

    private CheckBox pronunCheckBox;

    private CheckBox sampleCheckBox;

    private CheckBox categoryCheckBox;


    @Override
	public void onClick(View v) {
		// Both export buttons share this branch; they differ only in the availability check and in
		// whether bookworm cards are appended.
		switch (v.getId()) {
        case R.id.btnExportBothApps:
		case R.id.btnExport:
            // The combined export needs the bookworm app to be available; otherwise an error alert
            // names that app and nothing is exported.
            if (v.getId() == R.id.btnExportBothApps && !AnkiCardRouter.bookworm.isAvailable()) {
                DialogHelper.showAlert(this, getString(R.string.error),
                        getString(R.string.app_) + " "
                                + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle( this)
                                + getString(R.string.quote_mark_fa_end) + " "
                                + getString(R.string.you__is_not_uptodate));
                return;
            }

            // The list starts with this app's cards and, for the combined button, has the bookworm
            // cards appended to it; it is final so the dialog and thread callbacks can capture it.
            final List cards = new AnkiCardCatalog().getAllCards();
            if (v.getId() == R.id.btnExportBothApps)
                cards.addAll(AnkiCardRouter.bookworm.getAllCards());

			// An empty list, from either source, ends the click with a short toast and no file is
			// created.
			if (cards.size() == 0) {
				Toast.makeText(this, R.string.no_cards, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The export path is obtained before confirmation so it can be shown in the dialog and
			// reused in the result messages.
			final File excelFile = FileStorage.createLeitnerExportFile();

			DialogHelper.showConfirmDialog(this, getString(R.string.excel_output),
					getString(R.string._excel_output_notification) + "\n"
							+ excelFile.getAbsolutePath(), getString(R.string.ok),
					getString(R.string.cancel), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							// setState forwards progress values to the progress dialog, while the
							// enabled flag is set by the cancel listener below; the same object
							// goes to the exporter.
							final SimpleSwitch cancelSwitch = new SimpleSwitch() {
								@Override
								public void setState(int state) {
									DialogHelper.updateProgressValue(
											AnkiExcelExportActivity.this, state);
								}
							};

							DialogHelper.showProgressDialog(
									AnkiExcelExportActivity.this,
									"",
									getString(R.string.exporting_anki_to_excel),
									true, true, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											cancelSwitch.enabled = true;
											DialogHelper
                                                    .dismissCurrentDialogDelayed(AnkiExcelExportActivity.this);
										}
									}, null);

							// The export runs off the UI thread, so each dialog or toast after it
							// is posted back through runOnUiThread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Output goes to a temporary file first, so a failed or
									// cancelled export leaves nothing at the export path; the
									// temporary file is deleted on each of those paths.
									File tempFile = FileStorage
											.createTempFile();
									try {
										if (ExcelExporter
												.exportToExcel(
														cards,
														tempFile,
														noteCheckBox.isChecked(),
														sampleCheckBox.isChecked(),
														faCheckBox.isChecked(),
														oxfordCheckBox.isChecked(),
														pronunCheckBox.isChecked(),
														categoryCheckBox
																.isChecked(),
                                                        cancelSwitch)) {
											// A true result means the export succeeded, so the
											// temporary file is renamed onto the announced path.
											tempFile.renameTo(excelFile);

											runOnUiThread(new Runnable() {
												@Override
												public void run() {

                                                    DialogHelper
                                                            .dismissCurrentDialogDelayed(AnkiExcelExportActivity.this);

                                                    DialogHelper
																	.showAlert(AnkiExcelExportActivity.this,
																			getString(R.string.excel_output),
																			getString(R.string.created_excel_output_notification)
																					+ "\n"
																					+ excelFile
																					.getAbsolutePath());
												}
											});

										} else {
											// A false result from the exporter is treated like an
											// error: the temporary file is removed and the error
											// alert is shown.
											tempFile.delete();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
                                                    DialogHelper
															.dismissCurrentDialogDelayed(AnkiExcelExportActivity.this);

                                                    DialogHelper
															.showAlert(AnkiExcelExportActivity.this,
																	getString(R.string.excel_output),
																	getString(R.string.error_creating_excel_output)
																			+ "\n"
																			+ excelFile
																			.getAbsolutePath());
												}
											});
										}
									} catch (CancellationException e) {
										// Cancellation gets its own branch so the user sees a
										// short cancelled toast instead of the error alert.
										tempFile.delete();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
                                                DialogHelper
														.dismissCurrentDialogDelayed(AnkiExcelExportActivity.this);

                                                runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(
                                                                AnkiExcelExportActivity.this,
																R.string.cancelled,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
											}
										});
									} catch (Exception e) {
										// Any other failure is logged and reported with the same
										// alert as a false result.
										e.printStackTrace();
										tempFile.delete();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
                                                DialogHelper
														.dismissCurrentDialogDelayed(AnkiExcelExportActivity.this);

                                                DialogHelper.showAlert(
                                                        AnkiExcelExportActivity.this,
														getString(R.string.excel_output),
														getString(R.string.error_creating_excel_output)
																+ "\n"
																+ excelFile
																.getAbsolutePath());

											}
										});
									}
								}
							}).start();

						}
					}, null);

			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply every view id looked up below.
		setContentView(R.layout.anki_export_excel_activity);
		((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.excel_output));

		final CheckBox checkWord = (CheckBox) findViewById(R.id.checkWord);
		sampleCheckBox = (CheckBox) findViewById(R.id.checkSample);
		categoryCheckBox = (CheckBox) findViewById(R.id.checkCategory);
		noteCheckBox = (CheckBox) findViewById(R.id.checkNote);

		faCheckBox = (CheckBox) findViewById(R.id.checkFa);
		oxfordCheckBox = (CheckBox) findViewById(R.id.checkOxford);
		pronunCheckBox = (CheckBox) findViewById(R.id.checkPronun);

		// The Fa column is always offered and pre-checked.
		faCheckBox.setChecked(true);
		faCheckBox.setEnabled(true);
		
		// The Oxford column is offered only when that dictionary is installed; otherwise it is
		// unchecked, disabled and labelled as not installed.
		if (DicServiceFacade.getInstance().getOxfordDic().installed) {
			oxfordCheckBox.setChecked(true);
			oxfordCheckBox.setEnabled(true);
		} else {
			oxfordCheckBox.setChecked(false);
			oxfordCheckBox.setEnabled(false);
            oxfordCheckBox.setText(oxfordCheckBox.getText() + " (" + getString(R.string.not_installed) + ")" );
		}

		Button btnExport = (Button) findViewById(R.id.btnExport);
        Button btnExportBothApps = (Button) findViewById(R.id.btnExportBothApps);

        // The combined button is shown only when bookworm integration is enabled and its package
        // is installed; the plain button's label then names this app so the two buttons can be
        // told apart.
        if (AnkiCardRouter.bookworm.isIntegrationEnabled()
                && AnkiCardRouter.bookworm.isPackageInstalled()) {
            btnExportBothApps.setText(getString(R.string.excel_output) + " " + getString(R.string.from) + " " + getString(R.string.app_name_fa) + " " + getString(R.string.and) + " " + AnkiCardRouter.bookworm.getAppTitle(this));
            btnExportBothApps.setVisibility(View.VISIBLE);
            btnExport.setText(getString(R.string.excel_output) + " " + getString(R.string.from) + " " + getString(R.string.app_name_fa));

        } else {

            btnExportBothApps.setVisibility(View.GONE);
            btnExport.setText(R.string.excel_output);

        }

        // Both buttons get the listener even when the combined one is hidden, since a GONE view
        // cannot be clicked.
        btnExport.setOnClickListener(this);
        btnExportBothApps.setOnClickListener(this);



	}
}
