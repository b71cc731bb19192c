/*
 * Credentials request body in which email is read-only and password stays mutable.
 */
package com.jalrolix.todoapp.controller.auth

data class AuthenticationRequest(val email:String, var password:String)
