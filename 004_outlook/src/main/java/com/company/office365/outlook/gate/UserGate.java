/*
 * Gate to graph users.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.User;

public interface UserGate extends Office365Gate<User> {
}
