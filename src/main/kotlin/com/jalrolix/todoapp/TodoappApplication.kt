/*
 * Starts the Spring application after printing clock details: the JVM default time zone, the
 * current Oslo time, and that same instant in UTC. The application class also turns on binding of
 * JwtProperties as configuration properties.
 */
package com.jalrolix.todoapp

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.runApplication
import JwtProperties

@SpringBootApplication
@EnableConfigurationProperties(JwtProperties::class)
class TodoappApplication

fun main(args: Array<String>) {
	// Local time example
	val zdtOslo = ZonedDateTime.now(ZoneId.of("Europe/Oslo"))
	// withZoneSameInstant keeps the instant and changes only the wall-clock fields, so 14:00+02:00
	// in Oslo prints as 12:00Z.
	val zdtUTC = zdtOslo.withZoneSameInstant(ZoneId.of("UTC"))

	println("\n\n==== main START=====")
	println("Default TimeZone: using TimeZone.getDefault()" + TimeZone.getDefault())
	// Print out the current time in different formats
	println("Local time in Oslo: ${zdtOslo.format(DateTimeFormatter.ISO_ZONED_DATE_TIME)}")
	println("Converted time in UTC: ${zdtUTC.format(DateTimeFormatter.ISO_ZONED_DATE_TIME)}")
	println("==== main END=====\n\n\n")

	runApplication<TodoappApplication>(*args)
}
