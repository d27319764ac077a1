/*
 * Shows a list of TransactionEntity rows in a RecyclerView. Each row gets a date and time, an
 * amount with currency, and a status icon. Row clicks go to an optional listener together with the
 * entity, its current position and the view. The list is kept by reference, so items and size are
 * read live from the caller's list.
 */
package sk.meldelor.qrpay_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {

    /**
     * This is the caller's own list, not a copy. After changing it, the caller must notify the
     * adapter.
     */
    private final List<TransactionEntity> transactions;
    private OnTransactionClickListener clickListener;

    public TransactionListAdapter(List<TransactionEntity> transactions) {
        this.transactions = transactions;
    }

    public void setOnTransactionClickListener(OnTransactionClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionEntity transaction, int position, View v);
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        TransactionEntity transaction = transactions.get(position);
        holder.dateTime.setText(Utils.getDatetimeAsString(transaction.createdAt));

        // The currency follows QrUtils.getCurrency, so 999 cents on a "CZ" transaction shows as
        // "9.99 Kč", with the separator set by the locale.
        String amount = String.format(Locale.getDefault(), "%.2f %s", (double) transaction.amountInCents / 100.0, QrUtils.getCurrency(transaction));
        holder.amount.setText(amount);


        // Colored icons mark transactions that required confirmation, and gray icons mark the
        // rest. Status 1 shows a check, and any other status shows an error.
        if(transaction.confirmationRequired) {
            if(transaction.status==1) holder.statusIcon.setImageResource(R.drawable.check_circle_green);
            else holder.statusIcon.setImageResource(R.drawable.error_circle_red);
        } else {
            if(transaction.status==1) holder.statusIcon.setImageResource(R.drawable.check_circle_gray);
            else holder.statusIcon.setImageResource(R.drawable.error_circle_gray);
        }

        // The listener is read at click time, so one set after binding still receives clicks. The
        // position is read again because the bound one may be stale after inserts or removals.
        // NO_POSITION, during removal, drops the click.
        holder.itemView.setOnClickListener(v -> {
            if(clickListener != null) {
                int positionOnClick = holder.getAdapterPosition();
                if (positionOnClick != RecyclerView.NO_POSITION) {
                    clickListener.onTransactionClick(transactions.get(positionOnClick), positionOnClick, v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    // ViewHolder
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder, so binding does no findViewById calls.
         */
        TextView dateTime;
        TextView amount;
        ImageView statusIcon;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            dateTime = itemView.findViewById(R.id.text_datetime);
            amount = itemView.findViewById(R.id.text_amount);
            statusIcon = itemView.findViewById(R.id.icon_status);
        }
    }
}
