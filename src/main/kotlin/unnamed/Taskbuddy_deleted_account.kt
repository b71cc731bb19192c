package unnamed

fun deletedEmailHTMLgenerator(firstName: String): String {
    return """
<!DOCTYPE html>
<html lang="en">
  <head>
    <meta charset="UTF-8" />
    <title>Goodbye from TaskBuddy</title>
  </head>
  <body style="font-family: Arial, Helvetica, sans-serif; background: #ffffff">
    <div style="max-width: 660px; margin: 0 auto; padding: 24px">
      <p>Hi $firstName,</p>
      <p>
        Your TaskBuddy account and all its tasks have been deleted. We are
        sorry to see you go; you are welcome back at any time.
      </p>
      <p>Warm regards,<br />The TaskBuddy Team</p>
      <p>
        Visit us: <a href="https://app-home.example">https://app-home.example</a>
      </p>
    </div>
  </body>
</html>
        """.trimIndent()
}
