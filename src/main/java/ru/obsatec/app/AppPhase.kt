/*
 * Lists three named phases, Server, Login and Workspace, with no data or behavior.
 */
package ru.obsatec.app

enum class AppPhase {
    Server,
    Login,
    Workspace
}
