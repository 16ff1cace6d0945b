-- Handed to the phone at /XXTDo.lua by the log server: run(code) loads and runs a chunk of Lua
-- under pcall and returns what it returns, or false and the error.
local XXTDo = {}

function XXTDo.run(code)
    local chunk, err = load(code)
    if not chunk then
        return false, err
    end
    return pcall(chunk)
end

return XXTDo
