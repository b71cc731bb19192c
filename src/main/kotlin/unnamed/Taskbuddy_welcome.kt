package unnamed

fun welcomeEmailHTMLgenerator(firstName: String): String {
    return """
<!DOCTYPE html>
<html lang="en">
  <head>
    <meta charset="UTF-8" />
    <title>Welcome to TaskBuddy</title>
  </head>
  <body style="font-family: Arial, Helvetica, sans-serif; background: #ffffff">
    <div style="max-width: 660px; margin: 0 auto; padding: 24px">
      <p>Hi $firstName,</p>
      <p>
        Welcome to TaskBuddy! Your account is ready: sign in to start
        organizing and prioritizing your tasks.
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
