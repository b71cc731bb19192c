/**
 * Builds the HTML bodies of the account welcome and goodbye e-mails. Each public function passes
 * its own title and message, with the recipient's first name, to one private template. The
 * template puts the title in the head, the name in the greeting and the message in the body, above
 * a fixed sign-off and link.
 */
fun welcomeEmailHTMLgenerator(firstName: String): String {
    return accountEmailHTMLgenerator(
        title = "Welcome to TaskBuddy",
        firstName = firstName,
        message = "Welcome to TaskBuddy! Your account is ready: sign in to start organizing and prioritizing your tasks."
    )
}

fun deletedEmailHTMLgenerator(firstName: String): String {
    return accountEmailHTMLgenerator(
        title = "Goodbye from TaskBuddy",
        firstName = firstName,
        message = "Your TaskBuddy account and all its tasks have been deleted. We are sorry to see you go; " +
            "you are welcome back at any time."
    )
}

private fun accountEmailHTMLgenerator(title: String, firstName: String, message: String): String {
    // trimIndent drops the blank first and last lines of the raw string. The doctype line starts
    // at column zero, so the common indent is zero and the nested tags keep their own indentation.
    return """
<!DOCTYPE html>
<html lang="en">
  <head>
    <meta charset="UTF-8" />
    <title>$title</title>
  </head>
  <body style="font-family: Arial, Helvetica, sans-serif; background: #ffffff">
    <div style="max-width: 660px; margin: 0 auto; padding: 24px">
      <p>Hi $firstName,</p>
      <p>$message</p>
      <p>Warm regards,<br />The TaskBuddy Team</p>
      <p>
        Visit us: <a href="https://app-home.example">https://app-home.example</a>
      </p>
    </div>
  </body>
</html>
        """.trimIndent()
}
