/*
 * Lists the three connection states: still checking, connected, or unreachable.
 */
package app.renlevo.desktop.scenes

enum class ConnectionState { CHECKING, CONNECTED, UNREACHABLE }
