/**
 * Builds the complete HTML document of a password-reset email as one string, with its styles
 * embedded in the head. The only interpolated value is resetUrl, which the string template places
 * into the href of the reset button. The page stacks a logo, a note telling recipients who did not
 * request a reset to ignore it, the button, a sign-off, and a footer below a divider. Because the
 * markup starts at column zero, trimIndent strips no indentation and only drops the blank first
 * and last lines, so the result ends with the closing html tag and one newline.
 */
fun resetPasswordHTMLgenerator(resetUrl: String): String {
    return """
<!DOCTYPE html>
<html lang="en">
  <head>
    <meta charset="UTF-8" />
    <meta name="viewport" content="width=device-width, initial-scale=1.0" />
    <link
      href="https://fonts.googleapis.com/css2?family=Inter:wght@400;700&display=swap"
      rel="stylesheet"
    />

    <title>TaskBuddy Reset Password</title>

    <style>
      body {
        height: 100%;
        margin: 0;
        padding: 0;
        width: 100%;
        background: #ffffff;
      }

      * p {
        font-family: "Inter", sans-serif;
        font-size: 16px;
        line-height: 24px;
      }

      p {
        margin: 0;
        padding: 0;
        color: rgb(0, 0, 0);
      }

      body .main {
        max-width: 660px;
        margin: 0 auto;
        background-color: rgb(255, 255, 255);
        padding: 24px;

        display: flex;
        flex-direction: column;
        align-items: flex-start;
        justify-content: flex-start;
        gap: 24px;
      }

      body .main .section img {
        width: 250px;
        height: auto;
      }
      body .main .section .reset-button {
        display: block;
        width: fit-content;
        height: auto;

        padding: 0.75rem 1rem;
        background-color: rgb(0, 0, 0);
        color: rgb(255, 255, 255);
        text-align: center;

        border-radius: 50px;

        font-size: 16px;
        font-weight: normal;
        font-style: normal;
        padding: 15px 28px;

        font-family: "Inter", Arial, Helvetica, sans-serif;
        text-decoration: none;
      }

      body .main .divider {
        min-width: 100%;
        padding: 0 24px;
        background-color: #71717a7f;
        height: 2px;
      }

      body .main .section .footer-text {
        color: #71717a;
        font-size: 14px;
      }
    </style>
  </head>
  <body>
    <div class="main">
      <div class="section">
        <img
          src="https://mcusercontent.com/YOUR_ACCOUNT_ID/images/YOUR_IMAGE_ID.png"
          alt="TaskBuddy Logo"
        />
      </div>

      <div class="section">
        <p>
          A request to reset your password was received from your TaskBuddy
          account. If you did not initiate this request, please ignore this
          email. Otherwise, you can set a new password by following the link
          below:
        </p>
      </div>

      <div class="section">
        <a class="reset-button" href="$resetUrl">Reset password</a>
      </div>

      <div class="section">
        <p>
          Thank you for using TaskBuddy to manage your tasks efficiently and
          effectively.
        </p>
      </div>

      <div class="section">
        <p>Warm regards,<br />The TaskBuddy Team</p>
      </div>

      <div class="section">
        <p>
          Visit us: <a href="https://app-home.example">https://app-home.example</a>
        </p>
      </div>

      <div class="divider"></div>
      <div class="section">
        <p class="footer-text">
          TaskBuddy helps you organize and prioritize your tasks seamlessly,
          ensuring nothing falls through the cracks.
        </p>
      </div>
    </div>
  </body>
</html>

        """.trimIndent()
}
