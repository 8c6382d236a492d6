/*
 * A single-method interface, so a lambda can act as the listener for a server row.
 */
package com.obrazo.ping;

import com.obrazo.ping.data.ServerDetailItem;

/**
 * Told which server row was tapped.
 */
public interface ItemClickListener {
    void onItemClick(ServerDetailItem item);
}
