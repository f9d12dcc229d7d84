/*
 * Holds one widget team: its subdomain and an optional display name.
 */
package com.lordefen.widgets

data class WidgetTeamRow(val subdomain: String, val name: String?)
