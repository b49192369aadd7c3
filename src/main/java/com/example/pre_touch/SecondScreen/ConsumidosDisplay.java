/*
 * Shows an order summary on a secondary display: comanda and mesa at the top, one text line per
 * item, then the total. The constructor builds the views once, in that vertical order. update
 * rewrites the texts and rebuilds only the item lines.
 */
package com.example.pre_touch.SecondScreen;

import android.app.Presentation;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ConsumidosDisplay extends Presentation {
    private final TextView comanda, mesa, total;
    private final LinearLayout itens;

    public ConsumidosDisplay(Context context, Display display) {
        super(context, display);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        comanda = text(layout);
        mesa = text(layout);
        // The nested layout keeps the item lines between mesa and total, whatever their number.
        itens = new LinearLayout(getContext());
        itens.setOrientation(LinearLayout.VERTICAL);
        layout.addView(itens);
        total = text(layout);
        setContentView(layout);
    }

    private TextView text(LinearLayout parent) {
        TextView view = new TextView(getContext());
        parent.addView(view);
        return view;
    }

    public void update(String comanda, String mesa, String total, ArrayList<Object> items) {
        this.comanda.setText("Comanda: " + comanda);
        this.mesa.setText("Mesa: " + mesa);
        // Clearing first keeps lines from an earlier update from staying on screen.
        itens.removeAllViews();
        // For example, {"qtd": 2, "nome": "Suco"} becomes "Suco  2" because keys sort as nome,
        // qtd.
        for (Object item : items) {
            // os valores de cada item (nome, quantidade, valor...), na ordem das chaves
            text(itens).setText(item instanceof Map ? TextUtils.join("  ", new TreeMap<>((Map<String, ?>) item).values()) : String.valueOf(item));
        }
        this.total.setText("Total: " + total);
    }
}
