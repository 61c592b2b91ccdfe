/*
 * Moves cards from one card box to another. Two AnkiGroupComplexView pickers are set up as
 * non-editable selectors that neither filter nor remember their selection, and they supply the
 * source and destination boxes. The transfer button passes the box titles to
 * AnkiCardCatalog.moveCards. Both pickers are refreshed after each attempt.
 */
package org.zaldeno.anki;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DialogHelper;

public class AnkiTransferCardsActivity extends AppBaseActivity implements View.OnClickListener {

    private AnkiGroupComplexView sourceGroupView,destGroupView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anki_transfer_cards_activity);

        sourceGroupView = findViewById(R.id.ankiGroupComplexSrc);
        destGroupView = findViewById(R.id.ankiGroupComplexDest);
        sourceGroupView.setRememberSelection(false);
        sourceGroupView.setEditable(false);
        sourceGroupView.setShowAddButton(false);
        sourceGroupView.setFilterEnabled(false);
        destGroupView.setRememberSelection(false);
        destGroupView.setEditable(false);
        // Only the destination picker shows an add button, so a new target box can be created
        // here, while the source must already exist.
        destGroupView.setShowAddButton(true);
        destGroupView.setFilterEnabled(false);
        sourceGroupView.restoreLastSelection();
        destGroupView.restoreLastSelection();
        findViewById(R.id.btnTransferCardsNow).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnTransferCardsNow){
            AnkiCardBox srcGroup = sourceGroupView.getCurrentGroup();
            AnkiCardBox destGroup = destGroupView.getCurrentGroup();
            // Boxes are compared by title without regard to case, so "Verbs" and "verbs" count as
            // the same box and no move is attempted.
            if(srcGroup.getTitle().equalsIgnoreCase(destGroup.getTitle())){
                Toast.makeText(this, R.string.src_and_dest_cannot_be_same,Toast.LENGTH_SHORT).show();
                return;
            }
            AnkiCardCatalog store = new AnkiCardCatalog();
            // Transfer goes through moveCards with the source and destination titles. A
            // false result shows a retry message.
            if(store.moveCards(srcGroup.getTitle(),destGroup.getTitle()))
                Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
            else
                DialogHelper.showAlert(this,null,getString(R.string.error_retry_again));
            // The refresh runs after both success and failure, so both pickers show the current
            // contents either way.
            sourceGroupView.refresh();
            destGroupView.refresh();
        }
    }
}
