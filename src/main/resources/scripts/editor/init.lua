-- Called as (editor, provider) by every new Lua editor: fills the completion provider with Lua's
-- keywords and the functions of the standard library.
local editor, provider = ...

local function add(text)
    provider:addCompletion(luajava.newInstance("org.fife.ui.autocomplete.BasicCompletion", provider, text))
end

local keywords = { "and", "break", "do", "else", "elseif", "end", "false", "for", "function",
    "goto", "if", "in", "local", "nil", "not", "or", "repeat", "return", "then", "true", "until",
    "while" }
for _, k in ipairs(keywords) do
    add(k)
end

local names = {}
for _, lib in ipairs({ "coroutine", "io", "math", "os", "string", "table" }) do
    for fname, f in pairs(_G[lib]) do
        if type(f) == "function" then
            names[#names + 1] = lib .. "." .. fname
        end
    end
end
for fname, f in pairs(_G) do
    if type(f) == "function" then
        names[#names + 1] = fname
    end
end
table.sort(names)
for _, n in ipairs(names) do
    add(n)
end
